/*
 * Declares the callback that AudioCacheMap.setStatus invokes with a key and its status when that
 * status changes.
 */
package com.nordeto.beyoncebestofmusic;

/**
 * What the audio cache tells its listeners.
 */
public interface AudioCacheListener {
	interface CacheStatusListener {
		void onStatusChanged(String key, CacheItem.CacheItemStatus status);
	}
}
