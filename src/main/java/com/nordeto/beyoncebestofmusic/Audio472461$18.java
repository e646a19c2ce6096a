/*
 * Runs the same steps as the track-info listener but without any info: after removing dialog 3 and
 * clearing pending state it refreshes the view, fills only title and location from the item,
 * leaves the other fields empty, applies them and shows dialog 2.
 */
package com.nordeto.beyoncebestofmusic;

final class Audio472461$18 implements Runnable {

    final Audio472452 audio;
    final AudioItem item;

    Audio472461$18(final Audio472452 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio472452.clearPending(this.audio);
        // refreshView runs here before the fields are set, unlike in the listener.
        Audio472452.refreshView(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoLocation = this.item.location;
        Audio472452.applyTrackInfo(this.audio);
        this.audio.trackInfoUpdated = true;
        this.audio.showDialog(2);
    }
}
