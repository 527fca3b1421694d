/*
 * A mutable record with public fields that is shared by reference; a new item starts with an empty
 * file name, zero size and progress, status READY and downloaded false.
 */
package com.dorretec.dancemonkey;

/**
 * One entry of an AudioCacheMap: the downloaded file's name in the cache directory, its size,
 * the download progress and status, and whether the file is on disk.
 */
public class CacheItem {
	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String filename = "";
	public int size;
	public int progress;
	public CacheStatus status = CacheStatus.READY;
	public boolean downloaded;

	/**
	 * The item handed out for a key that is not in the cache.
	 */
	public static CacheItem empty() {
		// Returns a new object on every call, so a caller that changes it affects no other item
		// and nothing stored.
		return new CacheItem();
	}
}
