package com.nordeto.beyoncebestofmusic;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
    final Audio472452 outer;

    TrackErrorRunnable(Audio472452 audio472452) {
        this.outer = audio472452;
    }

    @Override
    public final void run() {
        // Duration 1 is Toast.LENGTH_LONG.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
