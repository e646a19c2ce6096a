/*
 * Receives track info for one AudioItem and fills the owner's info fields, closing dialog 3 and
 * then showing dialog 2. A null TrackInfo blanks artist, album and year, while title and location
 * always come from the item.
 */
package com.nordeto.beyoncebestofmusic;

final class Audio472459$17 implements TrackInfoListener {

	final AudioItem item;
	final Audio472452 owner;

	Audio472459$17(Audio472452 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void onInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audio472452.clearPending(owner);
		owner.infoTitle = item.title;
		if (trackinfo != null) {
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoYear = trackinfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoLocation = item.location;
		Audio472452.applyTrackInfo(owner);
		owner.trackInfoUpdated = true;
		Audio472452.refreshView(owner);
		owner.showDialog(2);
	}
}
