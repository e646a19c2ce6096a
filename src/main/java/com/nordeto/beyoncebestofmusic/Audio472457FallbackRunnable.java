package com.nordeto.beyoncebestofmusic;

final class Audio472457FallbackRunnable implements Runnable {
    final Audio472457 owner;
    final AudioItem item;

    Audio472457FallbackRunnable(Audio472457 owner, AudioItem i) {
        this.owner = owner;
        item = i;
    }

    /**
     * This fills the same fields as the info listener, but with no track info. Only the title and
     * location come from the item.
     */
    @Override
    public void run() {
        owner.removeDialog(3);
        Audio472457.access$5300(owner);
        Audio472457.access$5500(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackLocation = item.location;
        Audio472457.access$5100(owner);
        owner.trackInfoRequested = true;
        owner.showDialog(2);
    }
}
