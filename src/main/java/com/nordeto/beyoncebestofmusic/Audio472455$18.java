package com.nordeto.beyoncebestofmusic;

final class Audio472455$18 implements Runnable {
   final Audio472455 owner;
   final AudioItem item;

   Audio472455$18(Audio472455 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio472455.access$5300(this.owner);
      Audio472455.access$5500(this.owner);
      this.owner.infoFileName = this.item.fileName;
      this.owner.infoTitle = "";
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoComment = "";
      this.owner.infoUrl = this.item.url;
      Audio472455.access$5100(this.owner);
      this.owner.infoRequested = true;
      this.owner.showDialog(2);
   }
}
