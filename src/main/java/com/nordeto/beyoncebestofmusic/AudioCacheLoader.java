/*
 * An IntentService that reads a cache map by file name on its worker thread, hands it to
 * AudioCacheService and reports the outcome by local broadcast. AudioCacheUpdater also calls load
 * directly when no map is registered for a file.
 */
package com.nordeto.beyoncebestofmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file EXTRA_FILENAME, registers the map read with
 * AudioCacheService.putCacheMap and broadcasts LOADED; a missing file gives FILE_NOT_FOUND and an
 * unreadable one ERROR. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Broadcast actions are this prefix plus LOADED, FILE_NOT_FOUND or ERROR.
	 */
	private static final String BROADCAST_PREFIX = "com.nordeto.beyoncebestofmusic.AudioCacheLoader.broadcast.";
	private static final String EXTRA_MERGE_AND_DELETE = "com.nordeto.beyoncebestofmusic.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	/** Reads the map kept in the private file filename; a missing file throws FileNotFoundException. */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		// try-with-resources closes the stream on success and on failure; the map is built without
		// a delete callback.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			AudioCacheMap map = new AudioCacheMap(null);
			map.read(in);
			return map;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Stays ERROR for a null or empty name, and for an IOException or an
		// IllegalArgumentException, which read throws on an unknown status name.
		String result = "ERROR";
		if (filename != null && filename.length() > 0) {
			try {
				AudioCacheService.putCacheMap(filename, load(this, filename));
				result = "LOADED";
			}
			catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			}
			catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name is echoed even when null, so receivers can match the reply to their
		// request.
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
