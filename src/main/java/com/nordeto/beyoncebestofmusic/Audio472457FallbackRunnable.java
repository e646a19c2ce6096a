/*
 * Opens the owner's dialog 2 with info built only from the item's title and location, after
 * closing dialog 3 and clearing the owner's pending state.
 */
package com.nordeto.beyoncebestofmusic;

final class Audio472457FallbackRunnable implements Runnable {
    final Audio472452 owner;
    final AudioItem item;

    Audio472457FallbackRunnable(Audio472452 owner, AudioItem i) {
        this.owner = owner;
        item = i;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Audio472452.clearPending(owner);
        // Unlike the info listener, the view is refreshed before the fields are filled, and
        // artist, album, year and comment are all set to empty strings.
        Audio472452.refreshView(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audio472452.applyTrackInfo(owner);
        owner.trackInfoUpdated = true;
        owner.showDialog(2);
    }
}
