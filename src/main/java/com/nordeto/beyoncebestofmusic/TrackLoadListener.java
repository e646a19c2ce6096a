/*
 * Forwards a finished download for its item to Audio472452.handleDownload and records error
 * messages.
 */
package com.nordeto.beyoncebestofmusic;

final class TrackLoadListener
implements TrackSourceListener.DownloadListener {
    final Audio472452 outer;
    final AudioItem item;

    TrackLoadListener(Audio472452 audio472452, AudioItem audioItem) {
        this.outer = audio472452;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio472452.handleDownload(this.outer, this.item, result);
    }

    @Override
    public final void onError(String msg, int code) {
        // Only codes -3 and -1 store the message; any other code is ignored.
        if (code == -3 || code == -1) {
            this.outer.downloadError = msg;
        }
    }
}
