package com.nordeto.beyoncebestofmusic;

final class Audio472459$16 implements TrackSourceListener.DownloadListener {

	final AudioItem val$a;
	final Audio472452 this$0;

	Audio472459$16(Audio472452 audio472452, AudioItem audioitem) {
		this$0 = audio472452;
		val$a = audioitem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		// The result is passed to the owning activity together with the item captured at creation.
		Audio472452.handleDownload(this$0, val$a, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 replace the status message.
		if (code == -3 || code == -1) {
			this$0.downloadError = message;
		}
	}
}
