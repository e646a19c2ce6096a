package com.nordeto.beyoncebestofmusic;

final class Audio472459$18 implements Runnable {

	final AudioItem val$a;
	final Audio472459 this$0;

	Audio472459$18(Audio472459 audio472459, AudioItem audioitem) {
		this$0 = audio472459;
		val$a = audioitem;
	}

	/**
	 * Fallback that shows the info dialog with only the title and path, leaving every tag field
	 * blank.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		this$0.removeDialog(3);
		Audio472459.access$5300(this$0);
		Audio472459.access$5500(this$0);
		this$0.infoTitle = val$a.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoPath = val$a.path;
		Audio472459.access$5100(this$0);
		this$0.showingInfo = true;
		this$0.showDialog(2);
	}
}
