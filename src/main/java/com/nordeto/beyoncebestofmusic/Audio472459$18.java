package com.nordeto.beyoncebestofmusic;

final class Audio472459$18 implements Runnable {

	final AudioItem item;
	final Audio472452 owner;

	Audio472459$18(Audio472452 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fallback that shows the info dialog with only the title and location, leaving every tag field
	 * blank.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		owner.removeDialog(3);
		Audio472452.clearPending(owner);
		Audio472452.refreshView(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoLocation = item.location;
		Audio472452.applyTrackInfo(owner);
		owner.trackInfoUpdated = true;
		owner.showDialog(2);
	}
}
