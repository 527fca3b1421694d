/*
 * Runs the same behaviour tests against both playlist managers. The parameter picks one, and the
 * helper methods send each call to the matching static method or service class, so every test body
 * is shared. Each test starts intents and delivers them with Services. It then checks the
 * broadcasts collected under the manager's action prefix, the static status and the static current
 * playlist. Because the current playlist is static and outlives a test, setUp clears it, and tests
 * set it directly before expanding or saving.
 */
package com.dorretec.dancemonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Loading, expanding, saving and cancelling in both playlist managers, through their own intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.example.dancemonkey.PlaylistManager.extra.";
	/**
	 * The second manager's simple class name; the constructor compares the parameter against it to
	 * tell the two managers apart.
	 */
	private static final String SECOND = "Audioplayer_1579083421_0496ba7b26_5442abfce3_PlaylistManager";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return Arrays.asList(new Object[] {"AudioplayerPlaylistManager"}, new Object[] {SECOND});
	}

	private final boolean first;
	private Application context;
	private Broadcasts broadcasts;
	private String prefix;

	public PlaylistManagerTest(String manager) {
		// Any name other than SECOND selects AudioplayerPlaylistManager.
		first = !SECOND.equals(manager);
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The two managers expose their prefix under different method names; every action and
		// broadcast name below is built on it, for example prefix + "broadcast.ERROR".
		prefix = first ? AudioplayerPlaylistManager.getPrefix()
				: Audioplayer_1579083421_0496ba7b26_5442abfce3_PlaylistManager.getActionPrefix();
		broadcasts = Broadcasts.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
		// A current playlist left by an earlier test is cleared, so each test starts without one.
		setCurrent(null);
	}

	@After
	public void tearDown() {
		Services.destroyAll();
	}

	/**
	 * Starting and then running everything delivers the intent and waits for each IntentService to
	 * finish it, so results are visible on return.
	 */
	private void run(Intent intent) {
		context.startService(intent);
		Services.runAll();
	}

	private Intent load(String path) {
		return first ? AudioplayerPlaylistManager.createLoadIntent(context, path)
				: Audioplayer_1579083421_0496ba7b26_5442abfce3_PlaylistManager.buildLoadIntent(context, path);
	}

	private Intent action(String name) {
		// Builds an explicit intent for actions used without a factory method: LOAD with a maximum
		// age, EXPAND, SAVE and CANCEL.
		return new Intent(prefix + "action." + name, null, context,
				first ? AudioplayerPlaylistManager.class : Audioplayer_1579083421_0496ba7b26_5442abfce3_PlaylistManager.class);
	}

	private PlaylistStatus status() {
		return first ? AudioplayerPlaylistManager.readStatus(context)
				: Audioplayer_1579083421_0496ba7b26_5442abfce3_PlaylistManager.readStatus(context);
	}

	private Playlist current() {
		return first ? AudioplayerPlaylistManager.getCurrentPlaylist()
				: Audioplayer_1579083421_0496ba7b26_5442abfce3_PlaylistManager.getCurrentPlaylist();
	}

	private void setCurrent(Playlist playlist) {
		if (first)
			AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
		else
			Audioplayer_1579083421_0496ba7b26_5442abfce3_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/**
	 * Creates or overwrites the named file in the app's files directory.
	 */
	private File write(String name, String text) throws IOException {
		File file = new File(context.getFilesDir(), name);
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
		return file;
	}

	/**
	 * Two tracks, a local path and an http URL, so a save followed by a reload shows that both
	 * kinds are kept as written.
	 */
	private static Playlist playlist(String id) {
		Playlist playlist = new Playlist();
		playlist.id = id;
		playlist.name = "Name of " + id;
		playlist.tracks.add(new AudioItem("/music/a.mp3", "A"));
		playlist.tracks.add(new AudioItem("http://example.org/b.ogg", "B"));
		return playlist;
	}

	@Test
	public void loadsAPlaylistFile() throws IOException {
		// one.mp3 has no directory, and the assertion below shows it is resolved against the
		// playlist's own directory; #EXTINF:-1 still yields the title Two.
		File file = write("dance.m3u", "#EXTM3U\n#PLAYLIST:Dance\n#EXTINF:12,One\none.mp3\n#EXTINF:-1,Two\n/music/two.mp3\n");
		run(load(file.getPath()));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts.actions());
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals("Dance", current().name);
		assertEquals(new File(context.getFilesDir(), "one.mp3").getPath(), current().tracks.get(0).path);
		assertEquals("Two", current().tracks.get(1).title);
	}

	@Test
	public void reportsAPlaylistThatIsMissingStaleOrUnnamed() throws IOException {
		run(load(new File(context.getFilesDir(), "missing.m3u").getPath()));
		assertEquals("NOT_FOUND", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		File old = write("old.m3u", "#EXTM3U\n/music/a.mp3\n");
		// Last modified two days ago, against a maximum age of one day (86400000 ms), so the load
		// reports STALE.
		old.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		run(action("LOAD").putExtra(EXTRA + "FILENAME", old.getPath()).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		assertEquals("STALE", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// An empty path is reported in an ERROR broadcast rather than PLAYLIST_NOT_LOADED, and it
		// leaves no current playlist.
		run(load(""));
		assertEquals("ERROR_LOADING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		assertNull(current());
	}

	private Intent expand() {
		// Passes four platform string array resource ids as files, titles, descriptions and track
		// types; files and types use the same array.
		return action("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
				.putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.imProtocols)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes);
	}

	@Test
	public void expandsTheCurrentPlaylistAndSavesItWhenAsked() {
		String[] titles = context.getResources().getStringArray(android.R.array.phoneTypes);
		setCurrent(playlist("expand"));
		run(expand());
		assertEquals(PlaylistStatus.EXPANDED, status());
		// Expansion replaces the current playlist with four tracks, and the second title comes
		// from the phoneTypes array at the same index.
		assertEquals(4, current().tracks.size());
		assertEquals(titles[1], current().tracks.get(1).title);
		assertEquals("expand", broadcasts.last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The player goes on through the expanded list, where the source's first track has no next
		Uri first = Uri.fromFile(new File("/music/a.mp3"));
		// Declares a 1000 ms duration with no preparation delay, so idling the looper for 1000 ms
		// below plays the track to its end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, first), new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioService player = Services.start(new Intent(AudioService.ACTION_PLAY, first, context, AudioService.class)
				.putExtra(AudioService.EXTRA_PATH, "/music/a.mp3"), false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(shadowOf(player).isStoppedBySelf());

		File saved = new File(context.getFilesDir(), "expanded.m3u");
		// Set again because the first expansion replaced the current playlist with its result.
		setCurrent(playlist("expand"));
		run(expand().putExtra(EXTRA + "FILENAME", saved.getPath()).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		// broadcasts keeps every action since setUp, so the first expansion's broadcast comes
		// first, then this run's expansion and save, in that order.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
		assertEquals(PlaylistStatus.SAVED, status());
		setCurrent(null);
		run(load(saved.getPath()));
		// Reading the saved file back shows that the fourth expanded title survived the save.
		assertEquals(titles[3], current().tracks.get(3).title);
	}

	@Test
	public void savesTheCurrentPlaylistForLoadToReadBack() {
		File file = new File(context.getFilesDir(), "saved.m3u");
		setCurrent(playlist("saved"));
		// SAVE writes the current playlist to FILENAME; the reload after clearing reads back its
		// id and the http path unchanged.
		run(action("SAVE").putExtra(EXTRA + "FILENAME", file.getPath()));
		assertEquals(PlaylistStatus.SAVED, status());
		setCurrent(null);
		run(load(file.getPath()));
		assertEquals("saved", current().id);
		assertEquals("http://example.org/b.ogg", current().tracks.get(1).path);
	}

	@Test
	public void expandingOrSavingWithoutAPlaylistIsAnError() {
		// With no current playlist, both actions fail and each reports its own status in an ERROR
		// broadcast; the stored status records the last one.
		run(expand());
		assertEquals("ERROR_EXPANDING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
		run(action("SAVE").putExtra(EXTRA + "FILENAME", new File(context.getFilesDir(), "none.m3u").getPath()));
		assertEquals("ERROR_SAVING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
	}

	@Test
	public void cancelStopsALoadUnderWay() throws Exception {
		// A named pipe holds the load at its first read until the cancel has been sent
		File pipe = new File(context.getFilesDir(), "pipe.m3u");
		// Needs the mkfifo command on the machine running the tests; a nonzero exit fails here,
		// before any intent is sent.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		// Neither start waits for work, so this thread stays free to send CANCEL and then write to
		// the pipe while the load waits for data.
		Services.start(load(pipe.getPath()), false);
		Services.start(action("CANCEL"), false);
		// Opening the pipe for writing completes once the load holds the reading end; the write
		// and the close then give it its data and end of file.
		try (FileOutputStream out = new FileOutputStream(pipe)) {
			out.write("#EXTM3U\n#EXTINF:-1,A\n/music/a.mp3\n".getBytes());
		}
		Services.await(() -> broadcasts.last("ERROR") != null);
		assertEquals("CANCELLED_LOADING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		// The cancel wins over the complete playlist in the pipe, so no PLAYLIST_LOADED is sent.
		assertNull(broadcasts.last("PLAYLIST_LOADED"));
	}
}
