package com.nordeto.beyoncebestofmusic;

final class Audio472455$17 implements TrackInfoCallback {
   final Audio472455 owner;
   final AudioItem item;

   Audio472455$17(Audio472455 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      Audio472455.access$5300(this.owner);
      this.owner.infoFileName = this.item.fileName;
      // With no info, the fields are blanked rather than left holding values from an earlier
      // track.
      if(info != null) {
         this.owner.infoTitle = info.title;
         this.owner.infoArtist = info.artist;
         this.owner.infoAlbum = info.album;
      } else {
         this.owner.infoTitle = "";
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
      }

      // The comment is always cleared, and the URL always comes from the item, whether or not info
      // arrived.
      this.owner.infoComment = "";
      this.owner.infoUrl = this.item.url;
      Audio472455.access$5100(this.owner);
      this.owner.infoRequested = true;
      Audio472455.access$5500(this.owner);
      this.owner.showDialog(2);
   }
}
