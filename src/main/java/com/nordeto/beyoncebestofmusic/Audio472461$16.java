package com.nordeto.beyoncebestofmusic;

/**
 * Download listener for one item. Results are handed to Audio472461 through access$3300 together
 * with that item.
 */
final class Audio472461$16 implements TrackSourceListener.DownloadListener {

    final Audio472461 audio;
    final AudioItem item;

    Audio472461$16(final Audio472461 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final DownloadResult downloadResult) {
        Audio472461.access$3300(this.audio, this.item, downloadResult);
    }

    @Override
    public final void onError(final String url, final int n) {
        // Only codes -3 and -1 record the url in errorUrl. Other error codes are ignored.
        if (n == -3 || n == -1) {
            this.audio.errorUrl = url;
        }
    }
}
