/*
 * Wraps the Uri that TrackResolver hands its callback for playback.
 */
package com.dorretec.dancemonkey;

import android.net.Uri;

/**
 * A track that can be played: the Uri that the player opens.
 */
final class ResolvedTrack {
	final Uri uri;

	ResolvedTrack(Uri uri) {
		this.uri = uri;
	}
}
