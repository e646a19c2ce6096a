/*
 * A mutable record of one cache entry; empty() gives the defaults that AudioCacheMap uses for new
 * or unknown keys.
 */
package com.nordeto.beyoncebestofmusic;

/**
 * One entry of the audio cache: the URL it is keyed by, the file it is stored in, its status,
 * whether it counts as cached (flagged) and its download progress.
 */
public class CacheItem {
	public String key;
	public String path;
	public CacheItemStatus status;
	public boolean flagged;
	public int progress;

	public static CacheItem empty() {
		CacheItem item = new CacheItem();
		item.key = "";
		item.path = "";
		item.status = CacheItemStatus.READY;
		return item;
	}

	public enum CacheItemStatus {
		/**
		 * AudioCacheMap stores these names in the cache file and reads them back with valueOf, so
		 * renaming a constant makes older files unreadable.
		 */
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}
}
