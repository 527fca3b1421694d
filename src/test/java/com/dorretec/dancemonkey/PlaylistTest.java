/*
 * Tests Playlist.PlaylistLoader and Playlist.PlaylistExpander directly, without a service. The
 * cases are a written playlist read back field by field, a non-M3U file and a missing one, a
 * cancel set before reading, and an expansion with and without a cancel. Loader tests call
 * readFile and then buildPlaylist on the same loader, which keeps the read state between the two
 * calls.
 */
package com.dorretec.dancemonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The rules of the playlist loader and expander that the managers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Every call overwrites the same list.m3u, so each test reads only what it just wrote.
	 */
	private String write(String text) throws IOException {
		File file = new File(context.getFilesDir(), "list.m3u");
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
		return file.getPath();
	}

	@Test
	public void writtenPlaylistReadsBackWithItsHeaderFields() throws IOException {
		Playlist playlist = new Playlist();
		playlist.id = "id";
		playlist.name = "name";
		playlist.description = "description";
		playlist.version = "2";
		playlist.urlBase = "http://example.org/";
		playlist.extras = "extras";
		playlist.category = "category";
		playlist.author = "author";
		// The comma in the title checks that a title containing one is read back whole.
		playlist.tracks.add(new AudioItem("/music/a.mp3", "A, with a comma"));
		String path = new File(context.getFilesDir(), "written.m3u").getPath();
		new Playlist.PlaylistLoader(playlist).writeFile(context, path);

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.readFile(context, path);
		Playlist read = loader.buildPlaylist(context);
		assertEquals("id name description 2 http://example.org/ extras category author",
				String.join(" ", read.id, read.name, read.description, read.version, read.urlBase, read.extras, read.category, read.author));
		assertEquals("/music/a.mp3", read.tracks.get(0).path);
		assertEquals("A, with a comma", read.tracks.get(0).title);
		// The loader records the file's last-modified time as its timestamp.
		assertEquals(new File(path).lastModified(), loader.timestamp);
	}

	@Test
	public void aFileThatIsNotM3uFailsAndAMissingOneThrows() throws IOException {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// A file without the #EXTM3U header ends the read as failed rather than throwing, and the
		// loader is no longer reading.
		loader.readFile(context, write("just some text\n"));
		assertTrue(loader.hasFailed());
		assertFalse(loader.isReading());
		try {
			// A missing file is the case that escapes readFile as a FileNotFoundException instead
			// of ending in a failed state.
			new Playlist.PlaylistLoader().readFile(context, "/no/such/list.m3u");
			throw new AssertionError("no FileNotFoundException");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void aCancelStopsTheLoaderAtItsNextLine() throws IOException {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// cancelState is set before readFile, so the loader stops at its first line: it is
		// cancelled, not failed, and keeps no track.
		loader.cancelState = Playlist.PlaylistLoader.LoadCancel.REQUESTED;
		loader.readFile(context, write("#EXTM3U\n/music/a.mp3\n"));
		assertTrue(loader.isCancelled());
		assertFalse(loader.hasFailed());
		assertTrue(loader.buildPlaylist(context).tracks.isEmpty());
	}

	@Test
	public void expanderJoinsPathsToItsUrlBaseUnlessCancelled() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		expander.urlBase = "http://example.org/music";
		assertTrue(expander.isPending());
		// expand runs to completion within the call and returns the expander, so getResult is
		// ready at once, and the state has moved from pending to started and not running.
		Playlist result = expander.expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"song"}).getResult();
		assertTrue(expander.isStarted());
		assertFalse(expander.isRunning());
		assertEquals("http://example.org/music/a.mp3", result.tracks.get(0).path);
		assertEquals("A first song", String.join(" ", result.tracks.get(0).title, result.tracks.get(0).description, result.tracks.get(0).type));
		assertEquals("id", result.id);

		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name");
		// Cancelled before expand, the expander produces no playlist, so getResult is null.
		cancelled.cancel();
		assertNull(cancelled.expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {""}).getResult());
		assertTrue(cancelled.isCancelled());
	}
}
