/*
 * Callback through which readInBackground delivers a track's tags, or null.
 */
package com.dorretec.dancemonkey;

/**
 * Hears, on the main thread, the tags read for a track; null when none could be read.
 */
interface TrackInfoListener {
	void onInfoReady(TrackInfo info);
}
