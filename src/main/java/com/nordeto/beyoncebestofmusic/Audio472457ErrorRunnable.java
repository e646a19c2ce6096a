/*
 * Removes the owner's dialog 3, then shows a long toast with the unable-to-get-track-info message.
 */
package com.nordeto.beyoncebestofmusic;

import android.widget.Toast;

final class Audio472457ErrorRunnable implements Runnable {
    final Audio472452 owner;

    Audio472457ErrorRunnable(Audio472452 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
