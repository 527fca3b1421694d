/*
 * Reads a local file's artist, album and year tags with MediaMetadataRetriever, either directly or
 * on an AsyncTask whose result reaches a TrackInfoListener on the main thread. Missing tags become
 * empty strings, so callers can print them without null checks.
 */
package com.dorretec.dancemonkey;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A local audio file's tags.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	private TrackInfo(String artist, String album, String year) {
		this.artist = (artist != null) ? artist : "";
		this.album = (album != null) ? album : "";
		this.year = (year != null) ? year : "";
	}

	/**
	 * The file's artist, album and year; null when the file has none of them or cannot be read.
	 */
	static TrackInfo read(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// One tag is enough to build a TrackInfo; for example, artist alone gives album and
			// year as empty strings.
			return (artist == null && album == null && year == null) ? null : new TrackInfo(artist, album, year);
		} catch (RuntimeException e) {
			return null; // not a file that the retriever can read
		} finally {
			try {
				// Runs on every path, including a failed setDataSource; its IOException is
				// swallowed because the result is already decided.
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Reads the tags off the main thread and hands them to the listener on the main thread.
	 */
	static AsyncTask<String, Void, TrackInfo> readInBackground(String path, final TrackInfoListener listener) {
		return new AsyncTask<String, Void, TrackInfo>() {
			@Override
			protected TrackInfo doInBackground(String... paths) {
				return read(paths[0]);
			}

			@Override
			protected void onPostExecute(TrackInfo info) {
				listener.onInfoReady(info);
			}
		}.execute(path);
	}
}
