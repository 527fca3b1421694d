/*
 * Handles only the SET_DOWNLOADED action, on the IntentService worker thread while in the
 * foreground. When AudioCacheService still holds a map under that name, the change lands in that
 * live map and goes through its status listener. Otherwise a map read from the file, or a new one
 * when there is no file, is changed and then written back.
 */
package com.dorretec.dancemonkey;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer current: marks KEY downloaded
 * (file name from PATH) in the cache AUDIO_CACHE_FILENAME (the registered map, else the file),
 * saves the file and broadcasts SAVED with the extras it was given, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Differs from AudioCacheSaver's id so the two foreground notifications stay separate.
	 */
	static final int NOTIFICATION_ID = 0x0ac6;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Other actions return before startForeground, so they post no notification.
		if (!"com.dorretec.dancemonkey.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
		String filename = intent.getStringExtra("com.dorretec.dancemonkey.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.dorretec.dancemonkey.extra.KEY");
		String path = intent.getStringExtra("com.dorretec.dancemonkey.extra.PATH");
		Intent broadcastIntent = new Intent();
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				try {
					cache = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					// The cache file has not been saved yet: it starts with this download
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// Only the last path component is stored; the map joins it with its own getDirectory,
			// so the download must lie in that folder to be found again.
			cache.setFilename(key, new File(path).getName());
			cache.setDownloaded(key, true);
			// Status is set last, so a listener on a registered map sees the file name and
			// downloaded flag already in place.
			cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			cache.save(this, filename);
			broadcastIntent.setAction("com.dorretec.dancemonkey.AudioCacheUpdater.broadcast.SAVED");
			// All request extras are copied, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME
			// back.
			broadcastIntent.putExtras(intent);
		} catch (IOException | JSONException | IllegalArgumentException e) {
			e.printStackTrace();
			broadcastIntent.setAction("com.dorretec.dancemonkey.AudioCacheUpdater.broadcast.ERROR");
			// The ERROR broadcast carries only KEY.
			broadcastIntent.putExtra("com.dorretec.dancemonkey.extra.KEY", key);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		stopForeground(true);
	}
}
