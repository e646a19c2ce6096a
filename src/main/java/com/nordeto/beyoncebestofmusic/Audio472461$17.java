package com.nordeto.beyoncebestofmusic;

final class Audio472461$17 implements TrackInfoListener {

    final Audio472461 audio;
    final AudioItem item;

    Audio472461$17(final Audio472461 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio472461.access$5300(this.audio);
        this.audio.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackGenre = trackInfo.genre;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackGenre = "";
        }
        this.audio.trackComment = "";
        this.audio.trackPath = this.item.path;
        Audio472461.access$5100(this.audio);
        // The flag is set before access$5500 and showDialog(2) run.
        this.audio.trackInfoShown = true;
        Audio472461.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
