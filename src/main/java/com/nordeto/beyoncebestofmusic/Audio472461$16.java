package com.nordeto.beyoncebestofmusic;

/**
 * Download listener for one item. Results are handed to Audio472452 through handleDownload together
 * with that item.
 */
final class Audio472461$16 implements TrackSourceListener.DownloadListener {

    final Audio472452 audio;
    final AudioItem item;

    Audio472461$16(final Audio472452 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult downloadResult) {
        Audio472452.handleDownload(this.audio, this.item, downloadResult);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 record the message in downloadError. Other error codes are ignored.
        if (code == -3 || code == -1) {
            this.audio.downloadError = message;
        }
    }
}
