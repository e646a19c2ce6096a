/*
 * Relays the download outcome for one AudioItem to its Audio472452 owner: results go to
 * handleDownload, and some errors are stored on the owner.
 */
package com.nordeto.beyoncebestofmusic;

final class Audio472459$16 implements TrackSourceListener.DownloadListener {

	final AudioItem item;
	final Audio472452 owner;

	Audio472459$16(Audio472452 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		Audio472452.handleDownload(owner, item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 record the message; any other code is dropped and the owner is left
		// unchanged.
		if (code == -3 || code == -1) {
			owner.downloadError = message;
		}
	}
}
