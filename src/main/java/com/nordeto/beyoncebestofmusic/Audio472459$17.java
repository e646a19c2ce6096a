package com.nordeto.beyoncebestofmusic;

final class Audio472459$17 implements TrackInfoListener {

	final AudioItem val$a;
	final Audio472452 this$0;

	Audio472459$17(Audio472452 audio472452, AudioItem audioitem) {
		this$0 = audio472452;
		val$a = audioitem;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void onInfo(TrackInfo trackinfo) {
		// Dialog 3 is closed before the info fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		Audio472452.clearPending(this$0);
		this$0.infoTitle = val$a.title;
		// A null track info blanks artist, album and year so values from the previous item do not
		// remain.
		if (trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoLocation = val$a.location;
		Audio472452.applyTrackInfo(this$0);
		this$0.trackInfoUpdated = true;
		Audio472452.refreshView(this$0);
		this$0.showDialog(2);
	}
}
