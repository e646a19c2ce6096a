/*
 * Passes a download result for one AudioItem to Audio472452.handleDownload; an error with code -3
 * or -1 stores its message in the owner's downloadError, and other codes are ignored.
 */
package com.nordeto.beyoncebestofmusic;

final class Audio472455$16 implements TrackSourceListener.DownloadListener {
   final Audio472452 owner;
   final AudioItem item;

   Audio472455$16(Audio472452 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onResult(DownloadResult result) {
      Audio472452.handleDownload(this.owner, this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      if(code == -3 || code == -1) {
         this.owner.downloadError = message;
      }

   }
}
