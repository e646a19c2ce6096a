/*
 * Handles track info for one AudioItem: closes dialog 3, clears the owner's pending state, and
 * fills the owner's info fields from the item and the info. When info is null, year, artist and
 * album become empty strings. It then applies the info and refreshes the view before showing
 * dialog 2.
 */
package com.nordeto.beyoncebestofmusic;

final class Audio472455$17 implements TrackInfoListener {
   final Audio472452 owner;
   final AudioItem item;

   Audio472455$17(Audio472452 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      Audio472452.clearPending(this.owner);
      this.owner.infoTitle = this.item.title;
      if(info != null) {
         this.owner.infoYear = info.year;
         this.owner.infoArtist = info.artist;
         this.owner.infoAlbum = info.album;
      } else {
         this.owner.infoYear = "";
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
      }

      this.owner.infoComment = "";
      this.owner.infoLocation = this.item.location;
      Audio472452.applyTrackInfo(this.owner);
      this.owner.trackInfoUpdated = true;
      Audio472452.refreshView(this.owner);
      this.owner.showDialog(2);
   }
}
