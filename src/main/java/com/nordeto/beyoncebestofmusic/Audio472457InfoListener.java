/*
 * Handles a track-info lookup for one item: it closes dialog 3, clears pending state, fills the
 * owner's info fields from the item and the result, applies them, refreshes the view, then opens
 * dialog 2.
 */
package com.nordeto.beyoncebestofmusic;

final class Audio472457InfoListener implements TrackInfoListener {
    final Audio472452 owner;
    final AudioItem item;

    Audio472457InfoListener(Audio472452 owner, AudioItem i) {
        this.owner = owner;
        item = i;
    }

    @Override
    public void onInfo(final TrackInfo track) {
        owner.removeDialog(3);
        Audio472452.clearPending(owner);
        owner.infoTitle = item.title;
        if (track != null) {
            owner.infoArtist = track.artist;
            owner.infoAlbum = track.album;
            owner.infoYear = track.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audio472452.applyTrackInfo(owner);
        owner.trackInfoUpdated = true;
        Audio472452.refreshView(owner);
        owner.showDialog(2);
    }
}
