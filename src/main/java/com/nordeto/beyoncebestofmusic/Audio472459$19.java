package com.nordeto.beyoncebestofmusic;

import android.widget.Toast;

final class Audio472459$19 implements Runnable {

	final Audio472452 owner;

	Audio472459$19(Audio472452 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The toast is shown after dialog 3 is closed.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
