/*
 * Fallback for when no track info is available: closes dialog 3, clears pending state and
 * refreshes the view, then fills the info fields from the item's title and location with empty
 * strings elsewhere, and shows dialog 2.
 */
package com.nordeto.beyoncebestofmusic;

final class Audio472455$18 implements Runnable {
   final Audio472452 owner;
   final AudioItem item;

   Audio472455$18(Audio472452 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio472452.clearPending(this.owner);
      // Unlike the listener path, the view is refreshed before the info fields are filled.
      Audio472452.refreshView(this.owner);
      this.owner.infoTitle = this.item.title;
      this.owner.infoYear = "";
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoComment = "";
      this.owner.infoLocation = this.item.location;
      Audio472452.applyTrackInfo(this.owner);
      this.owner.trackInfoUpdated = true;
      this.owner.showDialog(2);
   }
}
