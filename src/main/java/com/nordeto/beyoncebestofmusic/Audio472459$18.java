package com.nordeto.beyoncebestofmusic;

final class Audio472459$18 implements Runnable {

	final AudioItem val$a;
	final Audio472452 this$0;

	Audio472459$18(Audio472452 audio472452, AudioItem audioitem) {
		this$0 = audio472452;
		val$a = audioitem;
	}

	/**
	 * Fallback that shows the info dialog with only the title and location, leaving every tag field
	 * blank.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		this$0.removeDialog(3);
		Audio472452.clearPending(this$0);
		Audio472452.refreshView(this$0);
		this$0.infoTitle = val$a.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoLocation = val$a.location;
		Audio472452.applyTrackInfo(this$0);
		this$0.trackInfoUpdated = true;
		this$0.showDialog(2);
	}
}
