package com.nordeto.beyoncebestofmusic;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio471013 outer;
    final AudioItem item;

    TrackInfoCallback(Audio471013 audio471013, AudioItem audioItem) {
        this.outer = audio471013;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        Audio471013 audio471013 = this.outer;
        audio471013.removeDialog(3);
        Audio471013.clearPending(audio471013);
        audio471013.infoTitle = this.item.title;
        if (info != null) {
            audio471013.infoArtist = info.artist;
            audio471013.infoAlbum = info.album;
            audio471013.infoYear = info.year;
        } else {
            audio471013.infoArtist = "";
            audio471013.infoAlbum = "";
            audio471013.infoYear = "";
        }
        audio471013.infoComment = "";
        audio471013.infoLocation = this.item.location;
        Audio471013.applyTrackInfo(audio471013);
        audio471013.trackInfoUpdated = true;
        Audio471013.refreshView(audio471013);
        audio471013.showDialog(2);
    }
}
