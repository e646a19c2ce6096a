/*
 * The static fields are volatile, so another thread reading them sees the latest playlist without
 * locking.
 */
package com.nordeto.beyoncebestofmusic;

/**
 * Told by the playlist managers of each playlist they load or expand; it keeps the last of each.
 */
public class AudioService {
	static volatile Playlist loadedPlaylist;
	static volatile Playlist expandedPlaylist;

	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		expandedPlaylist = playlist;
	}
}
