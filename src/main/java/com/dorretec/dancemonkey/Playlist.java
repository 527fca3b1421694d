/*
 * Holds a playlist's header fields and tracks, and moves them to and from extended M3U text.
 * PlaylistLoader reads a file in two steps: readFile collects trimmed lines, then buildPlaylist
 * turns them into a Playlist. It can also write a playlist out with writeFile, and its volatile
 * flags and cancelState let another thread watch progress and stop it. PlaylistExpander instead
 * builds a Playlist from parallel arrays, prefixing each name with urlBase.
 */
package com.dorretec.dancemonkey;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its fields and its tracks. Stored as an extended M3U file whose header lines hold the
 * fields ("#PLAYLIST:" the name, "#ID:", "#DESCRIPTION:" and so on), each track an "#EXTINF:"
 * line with its title followed by its path.
 */
public class Playlist {
	private static final String M3U_HEADER = "#EXTM3U";
	private static final String TRACK_INFO = "#EXTINF:";

	public String id = "";
	public String name = "";
	public String description = "";
	public String version = "";
	public String urlBase = "";
	public String extras = "";
	public String category = "";
	public String author = "";
	public final List<AudioItem> tracks = new ArrayList<>();

	/**
	 * Reads a playlist file (PlaylistLoader()) or writes one (PlaylistLoader(Playlist)). Reading
	 * and parsing stop at the next line once cancelState is not NONE, which another thread sets.
	 */
	public static class PlaylistLoader {
		public enum LoadCancel { NONE, REQUESTED, CANCELLED }

		public volatile LoadCancel cancelState = LoadCancel.NONE;
		/**
		 * When the playlist file read was last written, in milliseconds.
		 */
		public long timestamp;

		private final Playlist playlist;
		private File file;
		/**
		 * Filled by readFile and consumed by buildPlaylist, so buildPlaylist needs readFile to
		 * have run first on the same loader; file is also set there.
		 */
		private final List<String> lines = new ArrayList<>();
		private volatile boolean reading, parsing, writing;
		private boolean failed;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isReading() { return reading; }
		public boolean isParsing() { return parsing; }
		public boolean isWriting() { return writing; }
		public boolean isCancelled() { return cancelState == LoadCancel.CANCELLED; }
		public boolean hasFailed() { return failed; }

		// True, and marks the load cancelled, once a cancel was asked for
		private boolean stopsHere() {
			if (cancelState == LoadCancel.NONE)
				return false;
			// Any value but NONE is turned into CANCELLED, so isCancelled reports a stop that a
			// loop has acted on.
			cancelState = LoadCancel.CANCELLED;
			return true;
		}

		/**
		 * Reads the M3U playlist file at that full path. A file that is not an M3U playlist marks
		 * the loader failed.
		 */
		public void readFile(Context context, String filename) throws IOException {
			file = new File(filename);
			reading = true;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				timestamp = file.lastModified();
				String line = reader.readLine();
				// A byte order mark may come before the header
				if (line == null || !line.replace("\uFEFF", "").trim().equals(M3U_HEADER)) {
					// Returns with no lines collected, so a later buildPlaylist would give a
					// playlist holding only the file-name id and name.
					failed = true;
					return;
				}
				while ((line = reader.readLine()) != null && !stopsHere())
					lines.add(line.trim());
			} finally {
				reading = false;
			}
		}

		/**
		 * Turns what readFile read into a Playlist; null when cancelled. A track's relative path is
		 * taken from the playlist file's folder. Missing id and name are the file's name.
		 */
		public Playlist buildPlaylist(Context context) {
			parsing = true;
			try {
				Playlist result = new Playlist();
				// Drops the last extension only: start.m3u gives start, a.b.m3u gives a.b, and a
				// name without a dot stays whole.
				String baseName = file.getName().replaceFirst("\\.[^.]*$", "");
				result.id = baseName;
				result.name = baseName;
				String title = null;
				for (String line : lines) {
					if (stopsHere())
						return null;
					if (line.startsWith(TRACK_INFO)) {
						// The title is everything after the first comma: #EXTINF:-1,One gives One;
						// with no comma the whole line is taken.
						title = line.substring(line.indexOf(',') + 1);
					} else if (line.startsWith("#")) {
						// Other # lines are header fields or comments; they may appear anywhere,
						// and a later one overrides an earlier one.
						setField(result, line);
					} else if (line.length() > 0) {
						String path = line;
						// URLs and absolute paths are kept; one.mp3 in /x/start.m3u becomes
						// /x/one.mp3.
						if (!path.contains("://") && !new File(path).isAbsolute())
							path = new File(file.getParentFile(), path).getPath();
						result.tracks.add(new AudioItem(path, (title != null) ? title : new File(line).getName()));
						title = null;
					}
				}
				return result;
			} finally {
				parsing = false;
			}
		}

		private static void setField(Playlist playlist, String line) {
			int colon = line.indexOf(':');
			if (colon < 0)
				return;
			String value = line.substring(colon + 1);
			switch (line.substring(1, colon)) {
				case "ID": playlist.id = value; break;
				case "PLAYLIST": playlist.name = value; break;
				case "DESCRIPTION": playlist.description = value; break;
				case "VERSION": playlist.version = value; break;
				case "URLBASE": playlist.urlBase = value; break;
				case "EXTRAS": playlist.extras = value; break;
				case "CATEGORY": playlist.category = value; break;
				case "AUTHOR": playlist.author = value; break;
				default: // another M3U tag
			}
		}

		/**
		 * Writes the playlist as an M3U file at that full path.
		 */
		public void writeFile(Context context, String filename) throws IOException {
			writing = true;
			try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8))) {
				// All eight fields are always written, empty or not, so reading the file back with
				// buildPlaylist sets each of them.
				writer.write(M3U_HEADER + "\n#ID:" + playlist.id + "\n#PLAYLIST:" + playlist.name
						+ "\n#DESCRIPTION:" + playlist.description + "\n#VERSION:" + playlist.version
						+ "\n#URLBASE:" + playlist.urlBase + "\n#EXTRAS:" + playlist.extras
						+ "\n#CATEGORY:" + playlist.category + "\n#AUTHOR:" + playlist.author + "\n");
				for (AudioItem track : playlist.tracks)
					writer.write(TRACK_INFO + "-1," + track.title + "\n" + track.path + "\n");
			} finally {
				writing = false;
			}
		}
	}

	/**
	 * Makes a playlist of the files named in parallel arrays (file names, titles, descriptions,
	 * track types), each path joined to urlBase when that is set.
	 */
	public static class PlaylistExpander {
		public String description = "";
		public String version = "";
		public String urlBase = "";
		public String extras = "";
		public String category = "";
		public String author = "";

		private final String id;
		private final String name;
		private volatile boolean started, running, cancelled;
		private Playlist result;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander expand(String[] filenames, String[] titles, String[] descriptions, String[] trackTypeTags) {
			started = true;
			running = true;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.description = description;
			playlist.version = version;
			playlist.urlBase = urlBase;
			playlist.extras = extras;
			playlist.category = category;
			playlist.author = author;
			// Checked before each item, so cancel stops adding tracks, and getResult then returns
			// null regardless.
			for (int i = 0; i < filenames.length && !cancelled; i++) {
				String path = (urlBase == null || urlBase.length() == 0) ? filenames[i]
						: urlBase.replaceFirst("/*$", "/") + filenames[i];
				// The four arrays are read at the same index, so titles, descriptions and tags
				// need at least as many entries as filenames.
				AudioItem track = new AudioItem(path, titles[i]);
				track.description = descriptions[i];
				track.type = trackTypeTags[i];
				playlist.tracks.add(track);
			}
			result = playlist;
			running = false;
			return this;
		}

		/**
		 * The expanded playlist; null when the expander was cancelled.
		 */
		public Playlist getResult() { return cancelled ? null : result; }
		public void cancel() { cancelled = true; }
		public boolean isCancelled() { return cancelled; }
		public boolean isRunning() { return running; }
		public boolean isPending() { return !started; }
		public boolean isStarted() { return started; }
	}
}
