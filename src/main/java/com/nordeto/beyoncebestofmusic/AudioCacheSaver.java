/*
 * An IntentService that runs in the foreground and writes a registered cache map to its private
 * file, then reports SAVED or ERROR by local broadcast. AudioCacheUpdater uses its enterForeground
 * and save too, so both services take the same notification id and the same map lock.
 */
package com.nordeto.beyoncebestofmusic;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered in AudioCacheService under EXTRA_FILENAME to that private file and
 * broadcasts SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Broadcast actions are this prefix plus SAVED or ERROR.
	 */
	private static final String BROADCAST_PREFIX = "com.nordeto.beyoncebestofmusic.AudioCacheSaver.broadcast.";

	// Not R.id.audio_download_notification: when the saver leaves the foreground, the download
	// notification of AudioCacheService stays.
	static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	// Started with startForegroundService, so the service enters the foreground on every start.
	static void enterForeground(Service service) {
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
											.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
											.setSmallIcon(android.R.drawable.stat_sys_download)
											.setCategory(Notification.CATEGORY_SERVICE)
											.setOngoing(true)
											.setShowWhen(false)
											.build();
		// Called from onStartCommand before the intent is queued, so startForeground comes
		// promptly even while an earlier intent is still being handled.
		service.startForeground(NOTIFICATION_ID, notification);
	}

	/**
	 * The lock on the map keeps a saver and an updater that write the same map from interleaving
	 * in its file.
	 */
	static void save(Context context, String filename, AudioCacheMap map) throws IOException {
		synchronized (map) {
			// MODE_PRIVATE replaces the whole file. close in finally runs even when write throws,
			// and it flushes the buffer on success.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
			try {
				map.write(out);
			}
			finally {
				out.close();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		enterForeground(this);
		// super queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// A null name or a name with no registered map leads straight to ERROR, without touching
		// any file.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				save(this, filename, map);
				result = "SAVED";
			}
			catch (IOException | IllegalArgumentException e) {
				// openFileOutput throws IllegalArgumentException for a name with a separator
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
