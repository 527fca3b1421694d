/*
 * Runs on the IntentService worker thread, one intent at a time. AudioCacheMap.load does the
 * reading, AudioCacheService keeps the result, and the outcome goes out as a local broadcast whose
 * action ends in the result name.
 */
package com.dorretec.dancemonkey;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map, registers it under that name and
 * broadcasts LOADED; a missing file gives FILE_NOT_FOUND, an unreadable one ERROR. Every broadcast
 * carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dorretec.dancemonkey.extra.FILENAME");
		String result;
		// FileNotFoundException is caught before IOException because it is a subclass of it;
		// otherwise a missing file would be reported as ERROR.
		try {
			// registerCache runs only when load succeeds, so a failed read leaves whatever is
			// registered under this name as it was.
			AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException | IllegalArgumentException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent("com.dorretec.dancemonkey.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dorretec.dancemonkey.extra.FILENAME", filename);
		// MERGE_AND_DELETE is not used here; it is only echoed for the receiver, and it is false
		// when the request had none.
		broadcastIntent.putExtra("com.dorretec.dancemonkey.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.dorretec.dancemonkey.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
