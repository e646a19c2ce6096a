/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a named file through a
 * Playlist.PlaylistLoader, skips it when it is older than a maximum age, and keeps the result in
 * the static currentPlaylist. An expand builds a larger playlist from that current one plus four
 * string-array resources, and can then save it. A save writes currentPlaylist to a file. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, and the static
 * helpers at the end read progress from there; cancel requests are handled in onStartCommand by
 * setting flags that the worker thread checks.
 */
package com.nordeto.beyoncebestofmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472452_PlaylistManager extends IntentService {

	private static final String PREFIX =
		"com.nordeto.beyoncebestofmusic.Audio472452" + "." + "PlaylistManager" + ".";

	private static final String PACKAGE_NAME = "com.nordeto.beyoncebestofmusic";

	// extras are keyed without the "Audio472452" part used by actions and broadcasts
	private static final String EXTRA_PREFIX = PACKAGE_NAME + "." + "PlaylistManager" + ".";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
		PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Preference key under which setStatus stores the status name and getStatus reads it back.
	 */
	public static final String PLAYLIST_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance; a load, an expand and a save share it, and
	 * other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, which applies only when maxAgeMs >
	 * 0, so the file loads however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio472452_PlaylistManager() {
		super(Audio472452_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every result path sends a broadcast
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running, the loader is left alone so the write is not cancelled;
		// otherwise an active read or write is told to cancel.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isReading() || playlistLoader.isWriting()) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename =
				intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMs =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			Playlist playlist = null;
			// A null or empty filename never reaches the loader: the status becomes ERROR_LOADING
			// and an error broadcast is sent.
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMs);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A cancel that arrived during the load discards the result, whether it set the flag
			// or cancelled the loader or an expander still held from an earlier request.
			if (!cancelled &&
				(playlistLoader == null || !playlistLoader.isCancelled()) &&
				(playlistExpander == null || !playlistExpander.isCancelled())) {
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only by a load that succeeded and was not
					// cancelled.
					currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				} else {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason loadPlaylist recorded, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing loaded.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			boolean saveAfterExpanding = false;
			// Works from whatever currentPlaylist holds now; with null, the status becomes
			// ERROR_EXPANDING and the error broadcast carries no ids.
			Playlist source = currentPlaylist;
			Playlist expandedPlaylist = null;
			final String playlistId = (source != null ? source.id : null);
			if (source != null) {
				// Each of these must name a string-array resource, because getStringArray is
				// called on all four.
				final int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving here; a null one does not, and savePlaylist
				// then records ERROR_SAVING.
				saveAfterExpanding =
					!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel received before building starts skips the expansion entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				if (source != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander is stored in the field before building, so onStartCommand
						// can cancel it while addTracks or build runs.
						playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
						if (playlistExpander != null) {
							playlistExpander.author = source.author;
							playlistExpander.category = source.category;
							playlistExpander.description = source.description;
							playlistExpander.coverImage = source.coverImage;
							expandedPlaylist = playlistExpander
								.addTracks(resources.getStringArray(filesResId),
									resources.getStringArray(titlesResId),
									resources.getStringArray(descriptionsResId),
									resources.getStringArray(trackTypesResId))
								.build();
						}
					}
				}
				// A cancel during the build wins over any result it produced.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the expanded playlist before the broadcast goes out
					// and before it becomes current.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Making it current means a later ACTION_SAVE writes the expanded playlist.
					currentPlaylist = expandedPlaylist;
					i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The save runs only after the expanded broadcast, moving the status on to SAVING and
			// then SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(expandedPlaylist, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Setting SAVING first also makes onDestroy leave the loader uncancelled.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist, savePlaylist records ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread when the intent arrives, so queued work sees the flags at
			// once rather than after the queue drains; cancelled stays true for the life of this
			// instance.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		// A new loader per load replaces the old one, so a cancel acts on the current read.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before open, so the time spent opening does not count toward
				// the file's age.
				final long timeNow = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// open can mark the loader cancelled or failed without throwing. The result is
				// then null, and a failure is recorded as ERROR_LOADING.
				if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) return playlist;
				// With the default max age of 86400000 ms, a file last modified two days earlier
				// gives about 172800000 ms elapsed, so the status becomes STALE and null is
				// returned.
				final long timeElapsed = timeNow - playlistLoader.lastModified;
				// a negative age means the stored time lies in the future
				if (maxAgeMs > 0 && (timeElapsed < 0 || timeElapsed > maxAgeMs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or a failed write all end in ERROR_SAVING and
		// an error broadcast with the filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The writing loader replaces playlistLoader, so cancels and onDestroy act on the
			// write.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				// Returning here keeps the error path below for failures only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the same preferences file that setStatus writes, so any component holding a
	 * ContextWrapper can check progress; the stored value must be a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PACKAGE_NAME + "." + "Audio472452" + "." + "PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME + "." + "Audio472452" + "." + "PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editPrefs =
				prefs.edit();
			if (editPrefs != null) {
				editPrefs.putString(PLAYLIST_STATUS, status.name());
				editPrefs.commit();
			}
		}
	}

	/**
	 * Sends the current status, plus whichever of filename and playlist id is non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	public static String getPrefix() { return PREFIX; }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These checks read the persisted status, so they report the last status recorded, even by an
	 * earlier service instance.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
