/*
 * An IntentService that marks one key as downloaded in a named cache file, runs in the foreground
 * through AudioCacheSaver.enterForeground, and reports by local broadcast. It takes the map
 * registered in AudioCacheService if there is one, otherwise loads the file, otherwise starts
 * empty. It then sets the path, flag and status and saves through AudioCacheSaver.save, which
 * locks the map against a concurrent saver.
 */
package com.nordeto.beyoncebestofmusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one, then broadcasts SAVED or ERROR with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT) echoed.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.nordeto.beyoncebestofmusic.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.nordeto.beyoncebestofmusic.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.nordeto.beyoncebestofmusic.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.nordeto.beyoncebestofmusic.extra.KEY";
	private static final String EXTRA_PATH = "com.nordeto.beyoncebestofmusic.extra.PATH";

	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.enterForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents and any other action end without a broadcast.
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String result = "ERROR";
		try {
			// A map still registered for the file is newer than the file, and is kept up to date.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					// A loaded map has no status listener, so setStatus below notifies nobody.
					map = AudioCacheLoader.load(this, filename);
				}
				catch (FileNotFoundException e) {
					// a file not written yet starts empty
					map = new AudioCacheMap(null);
				}
			}
			map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
			map.setFlagged(key, true);
			// Set last, so a status listener on a registered map already sees the entry as cached.
			map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
			AudioCacheSaver.save(this, filename, map);
			result = "SAVED";
		}
		catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras are echoed on the ERROR path too.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
