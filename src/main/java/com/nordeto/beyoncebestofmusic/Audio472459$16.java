package com.nordeto.beyoncebestofmusic;

final class Audio472459$16 implements AudioRequest.DialogListener {

	final AudioItem val$a;
	final Audio472459 this$0;

	Audio472459$16(Audio472459 audio472459, AudioItem audioitem) {
		this$0 = audio472459;
		val$a = audioitem;
	}

	@Override
	public final void onResult(AudioResult result) {
		// The result is passed to the owning activity together with the item captured at creation.
		Audio472459.access$3300(this$0, val$a, result);
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only codes -3 and -1 replace the status message.
		if (code == -3 || code == -1) {
			this$0.statusMessage = message;
		}
	}
}
