package com.nordeto.beyoncebestofmusic;

final class Audio472455$16 implements AudioRequest.DialogListener {
   final Audio472455 owner;
   final AudioItem item;

   Audio472455$16(Audio472455 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onResult(AudioResult result) {
      Audio472455.access$3300(this.owner, this.item, result);
   }

   @Override
   public final void onMessage(String message, int code) {
      // Only codes -3 and -1 keep the message. Every other code is dropped.
      if(code == -3 || code == -1) {
         this.owner.lastMessage = message;
      }

   }
}
