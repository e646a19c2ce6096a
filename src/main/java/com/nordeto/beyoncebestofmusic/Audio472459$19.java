package com.nordeto.beyoncebestofmusic;

import android.widget.Toast;

final class Audio472459$19 implements Runnable {

	final Audio472452 this$0;

	Audio472459$19(Audio472452 audio472452) {
		this$0 = audio472452;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG, shown after dialog 3 is closed.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
