package com.nordeto.beyoncebestofmusic;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
    final Audio471013 outer;

    TrackErrorRunnable(Audio471013 audio471013) {
        this.outer = audio471013;
    }

    @Override
    public final void run() {
        // Duration 1 is Toast.LENGTH_LONG.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
