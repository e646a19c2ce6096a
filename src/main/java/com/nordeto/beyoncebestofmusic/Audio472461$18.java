package com.nordeto.beyoncebestofmusic;

final class Audio472461$18 implements Runnable {

    final Audio472461 audio;
    final AudioItem item;

    Audio472461$18(final Audio472461 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the track-info listener, but with no track info, so all metadata fields
        // are cleared to empty strings.
        this.audio.removeDialog(3);
        Audio472461.access$5300(this.audio);
        // access$5500 runs here before the fields are set, unlike in the listener.
        Audio472461.access$5500(this.audio);
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackGenre = "";
        this.audio.trackComment = "";
        this.audio.trackPath = this.item.path;
        Audio472461.access$5100(this.audio);
        this.audio.trackInfoShown = true;
        this.audio.showDialog(2);
    }
}
