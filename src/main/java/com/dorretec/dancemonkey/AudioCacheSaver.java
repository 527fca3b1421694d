/*
 * Each save request runs on the IntentService worker thread, which handles one intent at a time,
 * between startForeground and stopForeground, so the notification shows only for the write. The
 * map is looked up by name in AudioCacheService's registry, and AudioCacheMap.save does the
 * writing.
 */
package com.dorretec.dancemonkey;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to the app's private
 * file of that name, in the foreground, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Kept different from AudioCacheUpdater's id so the two services' foreground notifications
	 * stay separate.
	 */
	static final int NOTIFICATION_ID = 0x0ac5;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification that the cache services show while they are in the foreground, on the
	 * channel that AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context context) {
		// setOnlyAlertOnce keeps the repeated posts of this notification, one per request, from
		// alerting again.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_cache_saving))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOnlyAlertOnce(true)
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
		String filename = intent.getStringExtra("com.dorretec.dancemonkey.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// ERROR is the default, so a name with no registered map and a failed write produce the
		// same broadcast.
		String result = "ERROR";
		if (cache != null) {
			try {
				cache.save(this, filename);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent("com.dorretec.dancemonkey.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dorretec.dancemonkey.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		// true removes the notification as well as leaving the foreground state.
		stopForeground(true);
	}
}
