/*
 * Callers cancel a download by its cache key and, through StatusListener, learn each key's new
 * CacheStatus.
 */
package com.dorretec.dancemonkey;

/**
 * What the rest of the app asks of the audio cache, and how it hears of status changes.
 */
public interface AudioCacheController {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
	}

	void cancelDownload(String key);
}
