package com.nordeto.beyoncebestofmusic;

final class Audio472457InfoListener implements TrackInfoCallback {
    final Audio472457 owner;
    final AudioItem item;

    Audio472457InfoListener(Audio472457 owner, AudioItem i) {
        this.owner = owner;
        item = i;
    }

    @Override
    public void onTrackInfo(final TrackInfo track) {
        // Dialog 3 is removed and dialog 2 is shown only after the track fields are filled.
        owner.removeDialog(3);
        Audio472457.access$5300(owner);
        owner.trackTitle = item.title;
        // A null track leaves artist, album and year as empty strings rather than null.
        if (track != null) {
            owner.trackArtist = track.artist;
            owner.trackAlbum = track.album;
            owner.trackYear = track.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackComment = "";
        owner.trackLocation = item.location;
        Audio472457.access$5100(owner);
        owner.trackInfoRequested = true;
        Audio472457.access$5500(owner);
        owner.showDialog(2);
    }
}
