/*
 * Runs when no track info is available: closes dialog 3, clears the pending state, and shows
 * dialog 2 with only the item's title and location.
 */
package com.nordeto.beyoncebestofmusic;

final class TrackLoadRunnable implements Runnable {
    final Audio472452 outer;
    final AudioItem item;

    TrackLoadRunnable(Audio472452 audio472452, AudioItem audioItem) {
        this.outer = audio472452;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        Audio472452 audio472452 = this.outer;
        audio472452.removeDialog(3);
        Audio472452.clearPending(audio472452);
        // The view is refreshed before the info fields are reset, unlike the info callbacks, which
        // refresh after applying them.
        Audio472452.refreshView(audio472452);
        audio472452.infoTitle = this.item.title;
        audio472452.infoArtist = "";
        audio472452.infoAlbum = "";
        audio472452.infoYear = "";
        audio472452.infoComment = "";
        audio472452.infoLocation = this.item.location;
        Audio472452.applyTrackInfo(audio472452);
        audio472452.trackInfoUpdated = true;
        audio472452.showDialog(2);
    }
}
