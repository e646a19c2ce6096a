package com.nordeto.beyoncebestofmusic;

import android.widget.Toast;

final class Audio472455$19 implements Runnable {
   final Audio472452 owner;

   Audio472455$19(Audio472452 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Apart from removing dialog 3, no info fields are touched.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
