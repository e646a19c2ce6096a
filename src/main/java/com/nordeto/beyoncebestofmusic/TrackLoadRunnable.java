package com.nordeto.beyoncebestofmusic;

final class TrackLoadRunnable implements Runnable {
    final Audio471013 outer;
    final AudioItem item;

    TrackLoadRunnable(Audio471013 audio471013, AudioItem audioItem) {
        this.outer = audio471013;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        Audio471013 audio471013 = this.outer;
        audio471013.removeDialog(3);
        Audio471013.clearPending(audio471013);
        Audio471013.refreshView(audio471013);
        audio471013.infoTitle = this.item.title;
        audio471013.infoArtist = "";
        audio471013.infoAlbum = "";
        audio471013.infoYear = "";
        audio471013.infoComment = "";
        audio471013.infoLocation = this.item.location;
        Audio471013.applyTrackInfo(audio471013);
        audio471013.trackInfoUpdated = true;
        audio471013.showDialog(2);
    }
}
