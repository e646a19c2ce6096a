/*
 * Removes dialog 3 from the Audio472452 activity and shows a long toast saying track info could
 * not be obtained.
 */
package com.nordeto.beyoncebestofmusic;

import android.widget.Toast;

final class DetailErrorRunnable implements Runnable {
    final Audio472452 outer;

    DetailErrorRunnable(Audio472452 audio472452) {
        this.outer = audio472452;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
