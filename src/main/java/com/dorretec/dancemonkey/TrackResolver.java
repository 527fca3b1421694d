/*
 * Decides how a track's path is played: http and https URLs pass through as stream Uris, local
 * paths must name an existing file, and anything else is refused. resolve reports through its
 * callback synchronously, exactly once per call.
 */
package com.dorretec.dancemonkey;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Turns a track's path into something to play: an existing local file, or an http(s) URL to
 * stream.
 */
final class TrackResolver {
	static final int ERROR_FILE_NOT_FOUND = -1;
	static final int ERROR_UNSUPPORTED_PATH = -3;

	interface Callback {
		void onFailure(String message, int code);

		void onResolved(ResolvedTrack track);
	}

	private TrackResolver() {
	}

	static boolean isUrl(String path) {
		String scheme = (path != null) ? Uri.parse(path).getScheme() : null;
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * The local file that an absolute path or a file: URI names; null for any other path.
	 */
	static File localFile(String path) {
		if (path == null || path.length() == 0)
			return null;
		Uri uri = Uri.parse(path);
		// Without a scheme only absolute paths count: /sdcard/a.mp3 gives a File, while
		// music/a.mp3 gives null.
		if (uri.getScheme() == null)
			return path.startsWith("/") ? new File(path) : null;
		return "file".equalsIgnoreCase(uri.getScheme()) ? new File(uri.getPath()) : null;
	}

	static void resolve(Context context, AudioItem item, Callback callback) {
		if (isUrl(item.path)) {
			callback.onResolved(new ResolvedTrack(Uri.parse(item.path)));
			return;
		}
		File file = localFile(item.path);
		if (file == null)
			callback.onFailure(context.getString(R.string.cannot_play_path, item.path), ERROR_UNSUPPORTED_PATH);
		else if (!file.isFile())
			callback.onFailure(context.getString(R.string.file_not_found, item.path), ERROR_FILE_NOT_FOUND);
		else
			callback.onResolved(new ResolvedTrack(Uri.fromFile(file)));
	}
}
