/*
 * Robolectric tests that drive the playlist manager service with intents and check both the local
 * broadcasts it sends and its static playlist state. setUp clears the static current playlist and
 * registers one receiver for every result action, including those of the other manager classes
 * named by OTHER_MANAGERS. handle runs onHandleIntent directly, then idles the main looper so
 * queued broadcasts arrive before the assertions. actions() turns the recorded broadcasts into one
 * comparable string. The current playlist is static, so each test sets it before sending requests.
 */
package com.nordeto.beyoncebestofmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Ids used to build the class names and action prefixes of the other manager classes run by
	 * the last test.
	 */
	private static final String[] OTHER_MANAGERS = {"471013", "472455", "472457", "472459", "472461"};
	private Application app;
	/**
	 * Filled by the receiver in delivery order and read by actions().
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The current playlist is static, so clearing it stops one test's playlist from leaking
		// into the next.
		Audio472452_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {Audio472452_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
				Audio472452_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, Audio472452_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
				Audio472452_PlaylistManager.BROADCAST_PLAYLIST_SAVED, Audio472452_PlaylistManager.BROADCAST_ERROR}) {
			filter.addAction(action);
		}
		for (String id : OTHER_MANAGERS) {
			// Built the same way as the last test's action names, so the other managers'
			// broadcasts land in the same list.
			filter.addAction(prefix(id) + "broadcast.PLAYLIST_EXPANDED");
			filter.addAction(prefix(id) + "broadcast.ERROR");
		}
		// Lets broadcasts that carry the default category still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * A null manager gets a freshly created service; passing an existing one keeps its state, such
	 * as a cancel set through onStartCommand. LocalBroadcastManager delivers on the main looper,
	 * so the idle step must run before broadcasts is read.
	 */
	private Audio472452_PlaylistManager handle(Audio472452_PlaylistManager manager, Intent intent) {
		if (manager == null) manager = Robolectric.buildService(Audio472452_PlaylistManager.class, intent).create().get();
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return manager;
	}

	private Intent intent(String action, String filename) {
		return new Intent(action, null, app, Audio472452_PlaylistManager.class)
			.putExtra(Audio472452_PlaylistManager.EXTRA_FILENAME, filename);
	}

	private Intent expandIntent(String filename) {
		return intent(Audio472452_PlaylistManager.ACTION_EXPAND, filename)
			.putExtra(Audio472452_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
			.putExtra(Audio472452_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
			.putExtra(Audio472452_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
			.putExtra(Audio472452_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
			.putExtra(Audio472452_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	private String actions() {
		StringBuilder b = new StringBuilder();
		for (Intent i : broadcasts) {
			// Keeps only the text after the last dot, so ".broadcast.PLAYLIST_NOT_LOADED" with
			// status STALE becomes "PLAYLIST_NOT_LOADED(STALE)"; trim drops the trailing space.
			b.append(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
			String status = i.getStringExtra(Audio472452_PlaylistManager.EXTRA_STATUS);
			b.append(status != null ? "(" + status + ") " : " ");
		}
		return b.toString().trim();
	}

	private static String prefix(String id) {
		return "com.nordeto.beyoncebestofmusic.Audio" + id + ".PlaylistManager.";
	}

	/**
	 * Every metadata field gets a distinct value, so the joined-string assertions reveal a dropped
	 * or swapped field; the playlist starts with no tracks.
	 */
	private static Playlist source() {
		Playlist p = new Playlist("best_of", "Best of");
		p.author = "A";
		p.category = "C";
		p.description = "D";
		p.coverImage = "cover.png";
		return p;
	}

	@Test
	public void expandBuildsTracksFromTheArraysAndSavesThem() {
		// Expanding uses the current playlist as its source; because the intent also asks for a
		// save afterwards, two broadcasts are expected.
		Audio472452_PlaylistManager.setCurrentPlaylist(source());
		handle(null, expandIntent("list.dat"));
		assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", actions());
		Playlist p = Audio472452_PlaylistManager.getCurrentPlaylist();
		assertEquals("best_of Best of A C D cover.png", p.id + " " + p.title + " " + p.author + " " + p.category + " " + p.description + " " + p.coverImage);
		String[] files = app.getResources().getStringArray(R.array.playlist_files);
		// Expansion makes one track per entry of the files array, and checking the last index
		// confirms the other arrays line up at that position.
		assertEquals(files.length, p.tracks.size());
		AudioItem last = p.tracks.get(files.length - 1);
		assertEquals(files[files.length - 1], last.location);
		assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[files.length - 1], last.title);
		assertEquals(app.getResources().getStringArray(R.array.playlist_descriptions)[files.length - 1], last.description);
		assertEquals(app.getResources().getStringArray(R.array.playlist_track_types)[files.length - 1], last.type);
		assertEquals(PlaylistStatus.SAVED, Audio472452_PlaylistManager.getStatus(app));
		assertEquals(false, Audio472452_PlaylistManager.isSavingOrExpanding(app));
		// Expansion hands the same playlist object to AudioService.
		assertEquals(p, AudioService.expandedPlaylist);
	}

	@Test
	public void saveThenLoadReadsThePlaylistBackWhole() {
		Playlist p = source();
		p.tracks.add(new AudioItem("One", "http://127.0.0.1/1.mp3", "first", "audio/mpeg"));
		// The null description is checked after reloading; string concatenation renders it as
		// "null".
		p.tracks.add(new AudioItem("Two", "http://127.0.0.1/2.mp3", null, "audio/mpeg"));
		Audio472452_PlaylistManager.setCurrentPlaylist(p);
		handle(null, intent(Audio472452_PlaylistManager.ACTION_SAVE, "saved.dat"));
		// Clearing the playlist forces the later assertions to read what the load produced, not
		// the object that was saved.
		Audio472452_PlaylistManager.setCurrentPlaylist(null);
		handle(null, Audio472452_PlaylistManager.createLoadIntent(app, "saved.dat"));
		assertEquals("PLAYLIST_SAVED PLAYLIST_LOADED", actions());
		// Index 1 is the PLAYLIST_LOADED broadcast; it carries the loaded playlist's id.
		assertEquals("best_of", broadcasts.get(1).getStringExtra(Audio472452_PlaylistManager.EXTRA_PLAYLIST_ID));
		Playlist loaded = Audio472452_PlaylistManager.getCurrentPlaylist();
		assertEquals("best_of Best of A C D cover.png", loaded.id + " " + loaded.title + " " + loaded.author + " " + loaded.category + " " + loaded.description + " " + loaded.coverImage);
		assertEquals(2, loaded.tracks.size());
		AudioItem two = loaded.tracks.get(1);
		assertEquals("Two http://127.0.0.1/2.mp3 null audio/mpeg", two.title + " " + two.location + " " + two.description + " " + two.type);
		// A successful load leaves the status FRESH rather than SAVED.
		assertEquals(PlaylistStatus.FRESH, Audio472452_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
		handle(null, Audio472452_PlaylistManager.createLoadIntent(app, "missing.dat"));
		Audio472452_PlaylistManager.setCurrentPlaylist(source());
		handle(null, intent(Audio472452_PlaylistManager.ACTION_SAVE, "old.dat"));
		// The 20 ms wait makes the file older than the 5 ms maximum age passed next, so the load
		// reports STALE instead of loading.
		Thread.sleep(20);
		handle(null, intent(Audio472452_PlaylistManager.ACTION_LOAD, "old.dat")
			.putExtra(Audio472452_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 5L));
		// An empty filename is reported as ERROR_LOADING, not NOT_FOUND.
		handle(null, Audio472452_PlaylistManager.createLoadIntent(app, ""));
		assertEquals("PLAYLIST_NOT_LOADED(NOT_FOUND) PLAYLIST_SAVED PLAYLIST_NOT_LOADED(STALE) ERROR(ERROR_LOADING)", actions());
		assertEquals(false, Audio472452_PlaylistManager.isLoadingOrExpanding(app));
	}

	@Test
	public void expandAndSaveWithoutAPlaylistOrFilenameFail() {
		// setUp cleared the playlist, so both expand and save fail. A save with an empty filename
		// fails even after a playlist is set.
		handle(null, expandIntent("list.dat"));
		handle(null, intent(Audio472452_PlaylistManager.ACTION_SAVE, "list.dat"));
		Audio472452_PlaylistManager.setCurrentPlaylist(source());
		handle(null, intent(Audio472452_PlaylistManager.ACTION_SAVE, ""));
		assertEquals("ERROR(ERROR_EXPANDING) ERROR(ERROR_SAVING) ERROR(ERROR_SAVING)", actions());
		// The expanding error carries no playlist id.
		assertNull(broadcasts.get(0).getStringExtra(Audio472452_PlaylistManager.EXTRA_PLAYLIST_ID));
	}

	@Test
	public void cancelStopsLoadAndExpandAndKeepsThePlaylist() {
		Playlist p = source();
		Audio472452_PlaylistManager.setCurrentPlaylist(p);
		handle(null, intent(Audio472452_PlaylistManager.ACTION_SAVE, "kept.dat"));
		// Drops the PLAYLIST_SAVED broadcast so that only the cancelled outcomes are compared.
		broadcasts.clear();
		Intent cancel = new Intent(Audio472452_PlaylistManager.ACTION_CANCEL, null, app, Audio472452_PlaylistManager.class);
		Audio472452_PlaylistManager manager = Robolectric.buildService(Audio472452_PlaylistManager.class, cancel).create().get();
		// The cancel goes through onStartCommand, and the same instance then handles both
		// requests, so both report a cancel. The playlist object stays current with no tracks
		// added.
		manager.onStartCommand(cancel, 0, 1);
		handle(manager, Audio472452_PlaylistManager.createLoadIntent(app, "kept.dat"));
		handle(manager, expandIntent("kept.dat"));
		assertEquals("ERROR(CANCELLED_LOADING) ERROR(CANCELLED_EXPANDING)", actions());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio472452_PlaylistManager.getStatus(app));
		assertEquals(p, Audio472452_PlaylistManager.getCurrentPlaylist());
		assertEquals(0, p.tracks.size());
	}

	@Test
	public void otherManagersHandOnTheExpandedPlaylistAndReportACancelOnce() throws Exception {
		for (String id : OTHER_MANAGERS) {
			// Each manager class is found by name, and its playlist field by type; if several
			// fields are of that type, the last one declared wins.
			Class<?> type = Class.forName("com.nordeto.beyoncebestofmusic.Audio" + id + "_PlaylistManager");
			Field current = null;
			for (Field f : type.getDeclaredFields()) {
				if (f.getType() == Playlist.class) current = f;
			}
			current.setAccessible(true);
			// The field is static, so it is set with a null target.
			current.set(null, source());
			Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			// Sent twice around the cancel: the first run must report PLAYLIST_EXPANDED, and the
			// run after the cancel reports CANCELLED_EXPANDING exactly once.
			Intent expand = expandIntent("").setAction(prefix(id) + "action.EXPAND").setClass(app, type);
			Intent cancel = new Intent(prefix(id) + "action.CANCEL", null, app, type);
			@SuppressWarnings("unchecked")
			Service manager = Robolectric.buildService((Class<? extends Service>) type, expand).create().get();
			broadcasts.clear();
			onHandleIntent.invoke(manager, expand);
			manager.onStartCommand(cancel, 0, 1);
			onHandleIntent.invoke(manager, expand);
			// One idle delivers every broadcast queued by both runs.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(id, "PLAYLIST_EXPANDED ERROR(CANCELLED_EXPANDING)", actions());
			// AudioService must still hold the playlist from the first, uncancelled expansion.
			assertEquals(id, current.get(null), AudioService.expandedPlaylist);
		}
	}
}
