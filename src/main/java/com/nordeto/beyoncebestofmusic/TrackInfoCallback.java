/*
 * Receives track info for an item, closes dialog 3, clears the pending state, and fills the
 * activity's info fields from the item and the TrackInfo before showing dialog 2.
 */
package com.nordeto.beyoncebestofmusic;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio472452 outer;
    final AudioItem item;

    TrackInfoCallback(Audio472452 audio472452, AudioItem audioItem) {
        this.outer = audio472452;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        Audio472452 audio472452 = this.outer;
        audio472452.removeDialog(3);
        Audio472452.clearPending(audio472452);
        audio472452.infoTitle = this.item.title;
        // A null TrackInfo still shows the dialog, with the title and location from the item and
        // the artist, album and year fields left blank.
        if (info != null) {
            audio472452.infoArtist = info.artist;
            audio472452.infoAlbum = info.album;
            audio472452.infoYear = info.year;
        } else {
            audio472452.infoArtist = "";
            audio472452.infoAlbum = "";
            audio472452.infoYear = "";
        }
        audio472452.infoComment = "";
        audio472452.infoLocation = this.item.location;
        Audio472452.applyTrackInfo(audio472452);
        audio472452.trackInfoUpdated = true;
        Audio472452.refreshView(audio472452);
        audio472452.showDialog(2);
    }
}
