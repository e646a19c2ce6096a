/*
 * Handles track info for one item: removes dialog 3, clears pending state, copies the item's title
 * and location and the info's artist, album and year into the activity's info fields, applies
 * them, marks the info as updated, refreshes the view and shows dialog 2.
 */
package com.nordeto.beyoncebestofmusic;

final class Audio472461$17 implements TrackInfoListener {

    final Audio472452 audio;
    final AudioItem item;

    Audio472461$17(final Audio472452 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio472452.clearPending(this.audio);
        this.audio.infoTitle = this.item.title;
        // Without track info, artist, album and year become empty strings rather than null.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoComment = "";
        this.audio.infoLocation = this.item.location;
        Audio472452.applyTrackInfo(this.audio);
        // The flag is set before refreshView and showDialog(2) run.
        this.audio.trackInfoUpdated = true;
        Audio472452.refreshView(this.audio);
        this.audio.showDialog(2);
    }
}
