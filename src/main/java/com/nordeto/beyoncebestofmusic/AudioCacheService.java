/*
 * Keeps one AudioCacheMap of downloaded audio as the current map and hands download, load and save
 * work to the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services. It
 * turns their local broadcasts into its own AudioCache broadcasts. onCreate must run first: it
 * creates the broadcast manager and the notification channel, and registers four receivers for
 * those services' replies; onDestroy unregisters them and saves a changed map. A static table
 * keyed by cache filename holds maps between file switches, and startSaving stores the map there
 * before sending the saver only the name. activeDownloads and downloadingFiles track started
 * downloads; when the count reaches zero the map is saved if changed and the foreground
 * notification is removed.
 */
package com.nordeto.beyoncebestofmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
	/**
	 * Name of the cache file whose map is in cacheMap. It starts empty and is set only by
	 * selectCache; download() and cancelDownload() send it along so replies can be matched against
	 * it.
	 */
	private String currentFile = "";
	/**
	 * Filename handed to the saver and not yet answered. Another startSaving for the same name is
	 * skipped while it is set; each saver reply for it resets it to "".
	 */
	private String savingFile;
	/**
	 * Filename the loader is working on for startLoading. It blocks a repeated startLoading of the
	 * same name and is reset when the loader reports for it.
	 */
	private String loadingFile;
	/**
	 * A file to load once the running save has finished; each saver outcome starts it and then
	 * clears it.
	 */
	private String pendingFile = "";
	/**
	 * Set on every status change and on every merge or load, and compared against lastSaveTime by
	 * hasChanged.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver confirms SAVED for savingFile.
	 */
	private long lastSaveTime;
	/**
	 * Shared by every instance in the process. It is null until the first putCacheMap, and
	 * getCacheMap returns null until then.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Number of downloads started by download() and not yet settled. Each settling broadcast
	 * lowers it, and it is clamped at zero.
	 */
	private int activeDownloads;
	/**
	 * Created on the first add and set back to null when emptied, so null means nothing is
	 * downloading.
	 */
	private Set<String> downloadingFiles;
	private AudioCacheListener.CacheStatusListener listener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Assigned in onCreate. Every broadcast and receiver registration goes through it, so no
	 * broadcast method may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	// stores the map under the filename, or removes the entry when the map is null
	public static void putCacheMap(String filename, AudioCacheMap map) {
		// A null or empty name leaves the table unchanged.
		if (filename != null && filename.length() > 0) {
			// The table is created lazily on the first valid put.
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (map != null)
				cacheMaps.put(filename, map);
			else
				cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null for a null or empty name, before any put, or when nothing is stored under the
	 * name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	public AudioCacheService() {
		super();
	}

	/**
	 * Saves the current map under currentFile only when a change has been stamped since the last
	 * confirmed save.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSaving(currentFile, cacheMap);
		}
	}

	/**
	 * Records a "notfound_" flag for the filename in the service's private preferences, so
	 * loadFile will not ask the loader for that file again. apply() writes the flag in the
	 * background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The map is put into the static table before the saver starts, because the intent carries
	 * only the filename. A request for a name already in savingFile is dropped until the saver
	 * answers. The saver is started with startForegroundService, so on API 26 and later it must
	 * call startForeground soon after starting.
	 */
	private void startSaving(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			if (!filename.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(filename, map);
				intent.putExtra(EXTRA_FILENAME, filename);
				savingFile = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Attached to every map this service selects. It turns a map's delete result into
	 * BROADCAST_DELETED, or into an error broadcast carrying the unable_to_delete_file text with
	 * the path.
	 */
	private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
		@Override
		public final void onDeleteResult(String key, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			}
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * The current map. selectCache and loader results replace it, and onDestroy sets it to null,
	 * so every public accessor checks it for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

	/**
	 * If no map is stored under filename, a new empty map becomes current, is stored under that
	 * name, and the loader is started to fill it. Otherwise the stored map gets this service's
	 * callbacks and becomes current. With merge set, the items of the previous current map are
	 * first merged into it. For example, when LOADED arrives for "a" and the current map is a
	 * different object from the one stored under "a", the stored map absorbs the current map's
	 * items and then replaces it.
	 */
	private void selectCache(String filename, boolean merge) {
		AudioCacheMap cacheMap = getCacheMap(filename);
		if (cacheMap == null) {
			this.cacheMap = new AudioCacheMap(deleteCallback);
			this.cacheMap.statusListener = statusListener;
			putCacheMap(filename, this.cacheMap);
			startLoading(filename);
		}
		else {
			cacheMap.deleteCallback = deleteCallback;
			cacheMap.statusListener = statusListener;
			// The identity check keeps a map from being merged into itself.
			if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
				cacheMap.merge(this.cacheMap);
			}
			this.cacheMap = cacheMap;
		}
		// Set in both branches, so currentFile always names the map now held in cacheMap.
		currentFile = filename;
	}

	/**
	 * The comparison is strict: a change stamped in the same millisecond as the save confirmation
	 * counts as saved.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The builder is built once and reused, so each progress update changes only the text and the
	 * bar. Its channel id "audio_cache" is the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
										  .setContentTitle(getString(R.string.status_downloading))
										  .setCategory(Notification.CATEGORY_SERVICE)
										  .setSmallIcon(android.R.drawable.stat_sys_download)
										  .setTicker("")
										  .setOnlyAlertOnce(true)
										  .setOngoing(true)
										  .setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Each status change in the current map stamps lastChangeTime, which marks the map unsaved.
	 * The change is broadcast as BROADCAST_STATUS_CHANGE with the enum name and the item key, and
	 * then passed to listener if one is set.
	 */
	private AudioCacheListener.CacheStatusListener statusListener = new AudioCacheListener.CacheStatusListener() {
		@Override
		public final void onStatusChanged(String filename, CacheItem.CacheItemStatus status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, filename);
			broadcastManager.sendBroadcast(intent);
			if (listener != null)
				listener.onStatusChanged(filename, status);
		}
	};

	/**
	 * Always saves the current map under the given name, whatever file it belongs to.
	 * setCurrentFile calls it before switching so the map is written under the old name.
	 */
	private void saveCache(String filename) {
		startSaving(filename, cacheMap);
	}

	private void addDownloading(String url) {
		if (downloadingFiles == null)
			downloadingFiles = new ArraySet<>();
		downloadingFiles.add(url);
	}

	/**
	 * Each bind returns a new LocalBinder holding this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	/**
	 * Only replies whose filename equals savingFile are handled; replies for other names are
	 * ignored. SAVED stamps lastSaveTime, which clears hasChanged, and rebroadcasts as
	 * BROADCAST_SAVED. Each of the three outcomes resets savingFile so a new save can start, and
	 * then starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.nordeto.beyoncebestofmusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					// savingFile is cleared before the pending load starts, so a save requested
					// from that load's path is not blocked.
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoading(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.nordeto.beyoncebestofmusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoading(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.nordeto.beyoncebestofmusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoading(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	// listens for the downloader's broadcasts, updates the cacheMap's status and re-broadcasts them
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The cache filename the download was started under; download() sets it to
			// currentFile. current is true only if that file is still the selected one.
			String file = intent.getStringExtra("com.nordeto.beyoncebestofmusic.extra.AUDIO_CACHE_FILENAME");
			boolean current = (file != null && file.equals(currentFile));

			if ("com.nordeto.beyoncebestofmusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				// A reply is accepted if it was started for the current file, or if the current
				// map tracks the URL anyway.
				if (from != null && from.length() > 0 && (current || cacheMap.isTracked(from))) {
					String to = intent.getStringExtra(EXTRA_TO_PATH);
					cacheMap.setStatus(from, CacheItem.CacheItemStatus.DOWNLOADING);
					addDownloading(from);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction(BROADCAST_DOWNLOADING);
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra(EXTRA_FROM_URI, from);
					downloadingIntent.putExtra(EXTRA_TO_PATH, to);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			else if ("com.nordeto.beyoncebestofmusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0) {
					if (current || cacheMap.isTracked(from)) {
						String to = intent.getStringExtra(EXTRA_TO_PATH);
						// The item is flagged and marked DOWNLOADED; deleteCachedFile later clears
						// the flag and returns the status to READY.
						cacheMap.setFlagged(from, true);
						cacheMap.setStatus(from, CacheItem.CacheItemStatus.DOWNLOADED);

						// The autoplay PendingIntent is sent only after the item is marked
						// downloaded. A cancelled PendingIntent is ignored.
						if (intent.getBooleanExtra("com.nordeto.beyoncebestofmusic.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordeto.beyoncebestofmusic.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ex) {
									// fail silently
								}
							}
						}

						// active is computed before the URL leaves downloadingFiles, because
						// isDownloading would return false afterwards.
						boolean active = current || isDownloading(from);
						if (downloadingFiles != null) {
							downloadingFiles.remove(from);
							if (downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
						broadcastDownloaded(from, to);
						// Example: two downloads started, so activeDownloads is 2. The first
						// DOWNLOADED lowers it to 1 and nothing else happens. The second lowers it
						// to 0, which saves the map if it changed and removes the foreground
						// notification.
						if (active) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// The download belongs to another cache file whose map is not current.
					// AudioCacheUpdater is started with the original extras plus the file, KEY and
					// PATH to record the result in that file. Its SAVED reply reaches
					// AudioCacheUpdaterReceiver. When the current map also tracked the URL, both
					// branches run: the block above has already removed the URL from
					// downloadingFiles and lowered the counter.
					if (!current) {
						String to = intent.getStringExtra(EXTRA_TO_PATH);
						if (file != null && !file.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
							Intent updaterIntent = new Intent("com.nordeto.beyoncebestofmusic.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.nordeto.beyoncebestofmusic.extra.AUDIO_CACHE_FILENAME", file);
							updaterIntent.putExtra("com.nordeto.beyoncebestofmusic.extra.KEY", from);
							updaterIntent.putExtra("com.nordeto.beyoncebestofmusic.extra.PATH", to);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.nordeto.beyoncebestofmusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0 && (current || cacheMap.isTracked(from))) {
					// Both counts default to 0 when missing.
					long bytes = intent.getLongExtra("com.nordeto.beyoncebestofmusic.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.nordeto.beyoncebestofmusic.extra.TOTAL_BYTES", 0);
					String to = intent.getStringExtra(EXTRA_TO_PATH);
					// The notification shows only the last path segment, split at '/' first and at
					// '\\' otherwise. For example, "/x/y/song.mp3" becomes "song.mp3"; a path with
					// no separator is shown whole.
					String filename = (to == null ? "" : to);
					int index = filename.lastIndexOf('/');
					if (index < 0)
						index = filename.lastIndexOf('\\');
					if (index >= 0)
						filename = filename.substring(index + 1);
					Notification notification = getNotificationBuilder()
														.setContentText(filename)
														.setProgress((int) total, (int) bytes, false)
														.build();
					// Uses the same id as startForeground in download(), so the progress replaces
					// the foreground notification instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.nordeto.beyoncebestofmusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0 && (current || cacheMap.isTracked(from))) {
					cacheMap.setStatus(from, CacheItem.CacheItemStatus.CANCELLED);
					// The same settling steps as DOWNLOADED, but nothing is rebroadcast for a
					// cancellation.
					if (current || isDownloading(from)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(from);
							if (downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.nordeto.beyoncebestofmusic.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0 && (current || cacheMap.isTracked(from))) {
					cacheMap.setStatus(from, CacheItem.CacheItemStatus.ERROR);
					// With a message, the error is rebroadcast keyed by the URL. Without one, the
					// generic broadcastError is sent.
					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (message != null && message.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
						errorIntent.putExtra(EXTRA_FILE, from);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else {
						AudioCacheService.this.broadcastError();
					}
					if (current || isDownloading(from)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(from);
							if (downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the updater's replies for downloads that finished under a non-current cache file.
	 * SAVED sends any autoplay intent and always broadcasts DOWNLOADED. CANCELLED and ERROR only
	 * settle the counter and send nothing.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.nordeto.beyoncebestofmusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String from = intent.getStringExtra("com.nordeto.beyoncebestofmusic.extra.KEY");
				if (from != null && from.length() > 0) {
					String to = intent.getStringExtra("com.nordeto.beyoncebestofmusic.extra.PATH");
					if (intent.getBooleanExtra("com.nordeto.beyoncebestofmusic.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordeto.beyoncebestofmusic.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ex) {
								// fail silently
							}
						}
					}
					// Only keys still in downloadingFiles count against activeDownloads. If the
					// current map also tracked the key, FileDownloaderReceiver has already removed
					// it, so only the broadcast is sent here.
					if (isDownloading(from)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(from);
							if (downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
						AudioCacheService.this.broadcastDownloaded(from, to);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						AudioCacheService.this.broadcastDownloaded(from, to);
					}
				}
			}

			else if ("com.nordeto.beyoncebestofmusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.nordeto.beyoncebestofmusic.extra.KEY");
				if (from != null && from.length() > 0 && isDownloading(from)) {
					if (downloadingFiles != null) {
						downloadingFiles.remove(from);
						if (downloadingFiles.isEmpty())
							downloadingFiles = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.nordeto.beyoncebestofmusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.nordeto.beyoncebestofmusic.extra.KEY");
				if (from != null && from.length() > 0 && isDownloading(from)) {
					if (downloadingFiles != null) {
						downloadingFiles.remove(from);
						if (downloadingFiles.isEmpty())
							downloadingFiles = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load. Loads started by loadFile carry MERGE_AND_DELETE and fold another
	 * file's map into the current one. Plain loads from startLoading select the loaded map if its
	 * file is still current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.nordeto.beyoncebestofmusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					// Merge branch: the map loaded for filename takes this service's callbacks,
					// absorbs the current map's items and becomes current under currentFile. The
					// source file is then deleted, flagged as not found and dropped from the
					// table. Example: current "b", loadFile("a"), then LOADED "a": a's map gains
					// b's items, is stored as "b", and file "a" is removed.
					if (intent.getBooleanExtra("com.nordeto.beyoncebestofmusic.extra.MERGE_AND_DELETE", false)) {
						boolean found = false;
						if (!filename.equals(currentFile)) {
							AudioCacheMap loadedMap = getCacheMap(filename);
							if (loadedMap != null) {
								loadedMap.deleteCallback = deleteCallback;
								loadedMap.statusListener = statusListener;
								if (loadedMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
									loadedMap.merge(AudioCacheService.this.cacheMap);
								AudioCacheService.this.cacheMap = loadedMap;
								AudioCacheService.putCacheMap(currentFile, AudioCacheService.this.cacheMap);

								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								// only delete the file if it exists
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
										@Override
										public final void onResult(boolean deleted) {
											// the result is not needed here
										}
									}).execute(path);
								}
								// The file is flagged even when it was absent or its deletion
								// fails, so loadFile will not request it again.
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null)
									cacheMaps.remove(filename);
								found = true;
							}
						}
						if (found) {
							// Stamping a change makes the next saveIfChanged write the merged map
							// under currentFile.
							lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFile)) {
						// With merge set, items gathered in the placeholder map while loading are
						// merged into the loaded map.
						selectCache(filename, true);
						if (filename.equals(pendingFile)) {
							pendingFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			}
			else if ("com.nordeto.beyoncebestofmusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFile)) {
					AudioCacheService.this.broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.nordeto.beyoncebestofmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// For a merge load, a missing file is flagged so loadFile skips it from now on.
				// For a plain load, an error is reported instead.
				if (intent.getBooleanExtra("com.nordeto.beyoncebestofmusic.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFile)) {
					AudioCacheService.this.broadcastError();
					loadingFile = "";
				}
			}
			else if ("com.nordeto.beyoncebestofmusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge loads are ignored; only a plain load for loadingFile is
				// reported.
				if (!intent.getBooleanExtra("com.nordeto.beyoncebestofmusic.extra.MERGE_AND_DELETE", false)
						&& filename != null && filename.equals(loadingFile)) {
					AudioCacheService.this.broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only on API 26 and later, where the builder's "audio_cache"
		// channel must be created before notifying. It has low importance and is hidden on the
		// lock screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A null map or the shared EMPTY instance is replaced, so the status listener is never
		// attached to the shared instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(deleteCallback);
		cacheMap.statusListener = statusListener;
		// The null checks register each receiver once per instance; onDestroy clears them again.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nordeto.beyoncebestofmusic.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.nordeto.beyoncebestofmusic.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.nordeto.beyoncebestofmusic.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.nordeto.beyoncebestofmusic.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.nordeto.beyoncebestofmusic.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.nordeto.beyoncebestofmusic.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.nordeto.beyoncebestofmusic.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.nordeto.beyoncebestofmusic.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, saverFilter);
			// savingFile starts as "" so the saver receiver's equality checks never match a null
			// name.
			savingFile = "";
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.nordeto.beyoncebestofmusic.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.nordeto.beyoncebestofmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.nordeto.beyoncebestofmusic.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.nordeto.beyoncebestofmusic.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFile = "";
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.nordeto.beyoncebestofmusic.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.nordeto.beyoncebestofmusic.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.nordeto.beyoncebestofmusic.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	/**
	 * Actions accepted by onStartCommand.
	 */
	public static final String ACTION_START = "com.nordeto.beyoncebestofmusic.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.nordeto.beyoncebestofmusic.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.nordeto.beyoncebestofmusic.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.nordeto.beyoncebestofmusic.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.nordeto.beyoncebestofmusic.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.nordeto.beyoncebestofmusic.AudioCache.action.DELETE";

	public static final String EXTRA_FILENAME = "com.nordeto.beyoncebestofmusic.extra.FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.nordeto.beyoncebestofmusic.extra.ONLY_IF_CHANGED";

	/**
	 * Broadcasts sent by this service, all through LocalBroadcastManager with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_LOADED = "com.nordeto.beyoncebestofmusic.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.nordeto.beyoncebestofmusic.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.nordeto.beyoncebestofmusic.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_STATUS_CHANGE = "com.nordeto.beyoncebestofmusic.AudioCache.broadcast.STATUS_CHANGE";
	public static final String EXTRA_STATUS = "com.nordeto.beyoncebestofmusic.extra.STATUS";
	public static final String EXTRA_FILE = "com.nordeto.beyoncebestofmusic.extra.FILE";
	public static final String BROADCAST_DOWNLOADED = "com.nordeto.beyoncebestofmusic.AudioCache.broadcast.DOWNLOADED";
	public static final String EXTRA_FROM_URI = "com.nordeto.beyoncebestofmusic.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.nordeto.beyoncebestofmusic.extra.TO_PATH";
	public static final String BROADCAST_DOWNLOADING = "com.nordeto.beyoncebestofmusic.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.nordeto.beyoncebestofmusic.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_ERROR = "com.nordeto.beyoncebestofmusic.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_DELETED = "com.nordeto.beyoncebestofmusic.AudioCache.broadcast.DELETED";

	public static final String EXTRA_ERROR_MESSAGE = "com.nordeto.beyoncebestofmusic.extra.ERROR_MESSAGE";

	/**
	 * Dispatches on the action. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no
	 * filename is given, while START and SET_ITEM only make sure the service is running.
	 * START_NOT_STICKY means the system will not recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// nothing to do
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			// With ONLY_IF_CHANGED set, the save runs only if hasChanged; otherwise it always
			// runs.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanged())
				saveCache(filename);
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String file = intent.getStringExtra(EXTRA_FILENAME);
			if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
				file = currentFile;
			startLoading(file);
		}
		else if (action.equals(ACTION_SET_ITEM)) {
			// nothing to do
		}
		else if (action.equals(ACTION_DOWNLOAD)) {
			download(
				intent.getStringExtra(EXTRA_FROM_URI),
				intent.getBooleanExtra("com.nordeto.beyoncebestofmusic.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.nordeto.beyoncebestofmusic.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.nordeto.beyoncebestofmusic.extra.AUTOPLAY_INTENT")
			);
		}
		else if (action.equals(ACTION_DELETE)) {
			String from = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(from);
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * The filename must not be null, and an empty name is ignored; the current file is a no-op.
	 * When no file is selected yet, the map is selected with merge, so items gathered before that
	 * join the file's map. Otherwise the old map is stored and saved under its own name, and the
	 * new map is selected without merge so the old items stay with the old file.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFile))
					return;
				if (currentFile == null || currentFile.length() <= 0) {
					selectCache(filename, true);
					return;
				}
				// save and store any changes made to the current map first
				putCacheMap(currentFile, cacheMap);
				saveCache(currentFile);
			}
			// Also reached when cacheMap is null; selectCache then creates or selects a map for
			// the file.
			selectCache(filename, false);
		}
	}

	public final void setProgress(String key, int progress) {
		if (cacheMap != null)
			cacheMap.setProgress(key, progress);
	}

	public final void setStatus(String key, CacheItem.CacheItemStatus status) {
		if (cacheMap != null)
			cacheMap.setStatus(key, status);
	}

	/**
	 * Returns true only for URLs that download() started and no reply has settled yet.
	 */
	final boolean isDownloading(String key) {
		return (downloadingFiles != null && key != null && downloadingFiles.contains(key));
	}

	/**
	 * A repeat request for the name already in loadingFile is dropped. The loader's reply arrives
	 * at AudioCacheLoaderReceiver, and a matching pendingFile is cleared because this load now
	 * covers it.
	 */
	final void startLoading(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra(EXTRA_FILENAME, filename);
			loadingFile = filename;
			startService(loadIntent);
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * Asks the loader to load another file and fold it into the current map, then delete it. Files
	 * flagged as not found and the current file are skipped. loadingFile is not set, so this load
	 * runs alongside any plain load.
	 */
	public final void loadFile(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				notFound = preferences.getBoolean("notfound_" + filename, false);
			}
			if (!notFound && !filename.equals(currentFile)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra(EXTRA_FILENAME, filename);
				loadIntent.putExtra("com.nordeto.beyoncebestofmusic.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}

	/**
	 * Generic error with no message, used when a failure carries no text.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error tied to a key, with a message for display.
	 */
	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Also sent for downloads recorded through the updater for a non-current file.
	 */
	final void broadcastDownloaded(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A plain download with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean queueDownload(String url) {
		return download(url, false, false, null);
	}

	/**
	 * Returns true when the download starts, is already running or the file is already cached;
	 * false when the URL is empty, the map is null or the device is offline. Only a download that
	 * starts raises the counter and enters the foreground; a URL already in downloadingFiles, a
	 * cached file and a refused request leave both alone.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Checked first, so a repeat request for a running URL neither counts it twice nor
		// restarts it.
		if (isDownloading(url))
			return true;

		if (cacheMap != null) {
			if (url != null && url.length() > 0) {
				// A cached item whose file still exists is marked READY and announced with
				// ALREADY_IN_CACHE. If the file is gone, the code falls through and downloads it
				// again.
				if (!overwrite && cacheMap.isCached(url)) {
					String path = cacheMap.getFilePath(url);
					if (new File(path).exists()) {
						cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
						Intent intent = new Intent();
						intent.setAction(BROADCAST_ALREADY_IN_CACHE);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FROM_URI, url);
						intent.putExtra(EXTRA_TO_PATH, path);
						broadcastManager.sendBroadcast(intent);
						return true;
					}
				}
				if (NetworkUtils.isOnline()) {
					// Only a download that starts is counted and shown in the notification.
					Notification notification = getNotificationBuilder().setContentText("").build(); // reset progress indicator
					// The counter is raised before startForeground, so each settling broadcast has
					// a matching increment.
					++activeDownloads;
					startForeground(R.id.audio_download_notification, notification);
					cacheMap.setStatus(url, CacheItem.CacheItemStatus.QUEUED);
					// The cache folder is created if needed; mkdirs() returns false for a folder
					// that already exists, and the result is not checked.
					File folder = new File(cacheMap.getCacheDir());
					folder.mkdirs();
					// The temp path is recorded as the item's file path before the downloader
					// starts, and the downloader receives it as TO_PATH.
					String tempPath = cacheMap.makeTempPath(url);
					cacheMap.setFilePath(url, tempPath);

					Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra(EXTRA_FROM_URI, url);
					downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(url));
					downloadIntent.putExtra("com.nordeto.beyoncebestofmusic.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("com.nordeto.beyoncebestofmusic.extra.AUTOPLAY", autoplay);
					// Tags the download with the current file, so replies can be told apart from
					// those of a file selected later.
					downloadIntent.putExtra("com.nordeto.beyoncebestofmusic.extra.AUDIO_CACHE_FILENAME", currentFile);
					downloadIntent.putExtra("com.nordeto.beyoncebestofmusic.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
						downloadIntent.putExtra("com.nordeto.beyoncebestofmusic.extra.AUTOPLAY_INTENT", autoplayIntent);
					downloadIntent.putExtra("com.nordeto.beyoncebestofmusic.extra.OVERWRITE", false);

					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");

					downloadIntent.putStringArrayListExtra("com.nordeto.beyoncebestofmusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					startService(downloadIntent);

					addDownloading(url);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A cancel request goes to the downloader only for QUEUED or DOWNLOADING items. Its CANCELLED
	 * broadcast later updates the status and the counter.
	 */
	public final void cancelDownload(String key) {
		if (cacheMap != null && key != null && key.length() > 0) {
			CacheItem.CacheItemStatus status = cacheMap.getStatus(key);
			if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
				Intent intent = new Intent("com.nordeto.beyoncebestofmusic.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, key);
				intent.putExtra("com.nordeto.beyoncebestofmusic.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.nordeto.beyoncebestofmusic.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the key is cached, even when the path is empty or the file is already
	 * gone, and false otherwise. An existing file is deleted in the background, and its result
	 * arrives later through the listener.
	 */
	public final boolean deleteCachedFile(String key) {
		if (cacheMap != null && key != null && key.length() > 0) {
			if (cacheMap.isCached(key)) {
				final String filename = key;
				final String path = cacheMap.getFilePath(key);
				if (path != null && path.length() > 0) {
					if (new File(path).exists()) {
						new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
							@Override
							public final void onResult(boolean deleted) {
								if (deleted) {
									cacheMap.setFlagged(filename, false);
									cacheMap.setStatus(filename, CacheItem.CacheItemStatus.READY);
									broadcastDeleted(filename, path);
								}
								else {
									broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
						return true;
					}
					// The file is already gone, so the item is unflagged and reset to READY at
					// once, without a DELETED broadcast.
					cacheMap.setFlagged(filename, false);
					cacheMap.setStatus(filename, CacheItem.CacheItemStatus.READY);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns CacheItem.empty() once onDestroy has set the map to null.
	 */
	public final CacheItem getCacheItem(String key) {
		if (cacheMap != null)
			return cacheMap.getItem(key);
		return CacheItem.empty();
	}

	public final boolean isTracked(String key) {
		return (cacheMap != null && cacheMap.isTracked(key));
	}

	public final boolean isInCache(String key) {
		return (cacheMap != null && cacheMap.isCached(key));
	}

	public final String getFilePath(String key) {
		if (cacheMap != null)
			return cacheMap.getFilePath(key);
		return "";
	}

	public final void setFlagged(String key, boolean flagged) {
		if (cacheMap != null)
			cacheMap.setFlagged(key, flagged);
	}

	/**
	 * Returning true makes Android call onRebind for later binds instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * The receivers are unregistered first, so no reply touches the map during teardown.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// savingFile is reset before saveIfChanged, so an unanswered earlier save cannot block
			// the final save.
			savingFile = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
		if (cacheMap != null) {
			// The map may stay in the static table, so its callbacks are removed to keep it from
			// calling back into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
}
