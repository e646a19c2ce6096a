/*
 * Holds cache entries keyed by URL, in insertion order, shared between AudioCacheService's
 * registry and the loader, saver and updater services. Setters create a missing entry through
 * obtain, while getters return defaults for unknown keys without adding them. write and read use a
 * count followed by fixed fields for each entry, so the two must change together. merge and
 * setStatus call their listener or callback, and delete files, only outside the lock.
 */
package com.nordeto.beyoncebestofmusic;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by key (the URL). Each status change goes to statusListener; a file the map
 * deletes itself, when a merge drops a duplicate download, goes to deleteCallback. The services
 * that save it read and write it on their worker threads, so access is synchronized.
 */
public class AudioCacheMap {
	public interface CacheDeleteCallback {
		void onDeleteResult(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public AudioCacheListener.CacheStatusListener statusListener;
	public CacheDeleteCallback deleteCallback;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(CacheDeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	// the caller holds the lock
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			item.key = key;
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Only a flagged entry with a non-empty path counts; a DOWNLOADED status alone does not.
	 */
	private static boolean isCached(CacheItem item) {
		return item != null && item.flagged && item.path != null && item.path.length() > 0;
	}

	/**
	 * Takes in the entries of other, which are the newer: one of ours stays only when it is cached
	 * and theirs is neither cached nor on its way. When both are cached in different files, ours
	 * is deleted.
	 */
	public void merge(AudioCacheMap other) {
		// The other map's items are copied under its own lock before this lock is taken, so the
		// two maps are never locked at the same time.
		List<CacheItem> theirs = other.copyItems();
		List<CacheItem> dropped = new ArrayList<>();
		synchronized (this) {
			for (CacheItem item : theirs) {
				CacheItem mine = items.get(item.key);
				boolean pending = (item.status == CacheItem.CacheItemStatus.QUEUED || item.status == CacheItem.CacheItemStatus.DOWNLOADING);
				// Example: ours flagged at /a, theirs READY and not flagged, so ours stays; if
				// theirs were DOWNLOADING it would replace ours.
				if (isCached(mine) && !isCached(item) && !pending)
					continue;
				// Example: ours at /a, theirs at /b, so /a is deleted after the loop; with the
				// same path nothing is deleted.
				if (isCached(mine) && isCached(item) && !mine.path.equals(item.path))
					dropped.add(mine);
				items.put(item.key, item);
			}
		}
		for (CacheItem item : dropped) {
			File file = new File(item.path);
			// A file that is already gone counts as deleted.
			boolean deleted = file.delete() || !file.exists();
			if (deleteCallback != null)
				deleteCallback.onDeleteResult(item.key, item.path, deleted);
		}
	}

	private synchronized List<CacheItem> copyItems() {
		return new ArrayList<>(items.values());
	}

	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		return isCached(items.get(key));
	}

	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		return (item == null || item.path == null ? "" : item.path);
	}

	public synchronized void setFilePath(String key, String path) {
		obtain(key).path = path;
	}

	public String getCacheDir() {
		// Built from the application context on every call, so it needs AudioApplication.onCreate
		// to have run.
		return new File(AudioApplication.getContext().getCacheDir(), "audio").getAbsolutePath();
	}

	/**
	 * A path in the cache folder not in use yet, ending in the URL's file name, so
	 * "http://host/a/song.mp3" gives ".../audio/1f0c9e2a_song.mp3".
	 */
	public String makeTempPath(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		if (name == null || name.length() == 0)
			name = "audio";
		// Every character other than a letter, digit, dot, underscore or hyphen becomes '_', so
		// "my song.mp3" becomes "my_song.mp3".
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		File file;
		do {
			file = new File(getCacheDir(), UUID.randomUUID().toString().substring(0, 8) + "_" + name);
		} while (file.exists());
		return file.getAbsolutePath();
	}

	public synchronized CacheItem.CacheItemStatus getStatus(String key) {
		CacheItem item = items.get(key);
		// An unknown key reports READY without being added.
		return (item == null ? CacheItem.CacheItemStatus.READY : item.status);
	}

	public void setStatus(String key, CacheItem.CacheItemStatus status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(key);
			// Only a real change notifies. The listener is read into a local once and called
			// outside the lock, so a concurrent change cannot null it between the check and the
			// call.
			changed = (item.status != status);
			item.status = status;
		}
		AudioCacheListener.CacheStatusListener listener = statusListener;
		if (changed && listener != null)
			listener.onStatusChanged(key, status);
	}

	public synchronized void setFlagged(String key, boolean flagged) {
		obtain(key).flagged = flagged;
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A known key returns the map's own object; an unknown key returns a new empty item with
		// key "" that the map does not track.
		return (item == null ? CacheItem.empty() : item);
	}

	synchronized void write(DataOutputStream out) throws IOException {
		// Format: an int count, then for each entry its key, its path with null written as "", its
		// status name, the flag and the progress.
		out.writeInt(items.size());
		for (CacheItem item : items.values()) {
			out.writeUTF(item.key);
			out.writeUTF(item.path == null ? "" : item.path);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.flagged);
			out.writeInt(item.progress);
		}
	}

	/**
	 * A QUEUED or DOWNLOADING entry read back has no download behind it any more, so it is read
	 * as CANCELLED. An unknown status name throws IllegalArgumentException.
	 */
	synchronized void read(DataInputStream in) throws IOException {
		// Entries are merged in through obtain rather than replacing the map, so keys already
		// present keep their position and take the values read.
		for (int count = in.readInt(); count > 0; --count) {
			CacheItem item = obtain(in.readUTF());
			item.path = in.readUTF();
			item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
			if (item.status == CacheItem.CacheItemStatus.QUEUED || item.status == CacheItem.CacheItemStatus.DOWNLOADING)
				item.status = CacheItem.CacheItemStatus.CANCELLED;
			item.flagged = in.readBoolean();
			item.progress = in.readInt();
		}
	}
}
