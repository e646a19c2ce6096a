/*
 * Closes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info
 * message, using the activity as the toast's context.
 */
package com.nordeto.beyoncebestofmusic;

import android.widget.Toast;

final class Audio472461$19 implements Runnable
{
    final Audio472452 audio;
    
    Audio472461$19(final Audio472452 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
