/*
 * Runs AudioplayerActivity end to end under Robolectric: opening a playlist file, playing tracks
 * in order, refusing unplayable paths, showing track tags in a dialog and choosing grid columns by
 * screen width. Media playback and tag reading use Robolectric shadows fed per test. Each test
 * either opens a file with ACTION_VIEW or injects a playlist through AudioplayerPlaylistManager
 * before launch. Teardown destroys the activity, when one was built, and then all services.
 */
package com.dorretec.dancemonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

/**
 * The app's start, its grid, playing and track info, through AudioplayerActivity as Robolectric
 * starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private ActivityController<AudioplayerActivity> controller;

	@After
	public void tearDown() {
		if (controller != null)
			controller.destroy();
		Services.destroyAll();
	}

	/**
	 * setup takes the activity through create, start and resume, and Services.runAll is called
	 * before the activity is returned.
	 */
	private AudioplayerActivity launch(Intent intent) {
		controller = Robolectric.buildActivity(AudioplayerActivity.class, intent).setup();
		Services.runAll();
		return controller.get();
	}

	private AudioplayerActivity launchWith(AudioItem... tracks) {
		Playlist playlist = new Playlist();
		for (AudioItem track : tracks)
			playlist.tracks.add(track);
		// The intent carries no data, so the grid is expected to show this injected playlist.
		AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
		return launch(new Intent(context, AudioplayerActivity.class));
	}

	private File file(String name, String text) throws IOException {
		File file = new File(context.getFilesDir(), name);
		// FileWriter uses the default charset; the contents only need to exist, not be real audio.
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
		return file;
	}

	private static TextView track(AudioplayerActivity activity, int position) {
		return (TextView) activity.grid.findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void startedWithAPlaylistFileItShowsItsTracks() throws IOException {
		// Cleared so that a playlist left over from an earlier test cannot take the file's place.
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
		// one.mp3 has no scheme and is not absolute, so buildPlaylist places it beside start.m3u
		// in the files directory; the URL is kept as it is.
		File list = file("start.m3u", "#EXTM3U\n#EXTINF:-1,One\none.mp3\n#EXTINF:-1,Two\nhttp://example.org/two.mp3\n");
		AudioplayerActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(list), context, AudioplayerActivity.class));
		assertEquals(2, activity.grid.getAdapter().getItemCount());
		assertEquals("Two", track(activity, 1).getText().toString());

		launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(context.getFilesDir(), "none.m3u")), context, AudioplayerActivity.class));
		// A missing file ends the load as NOT_FOUND, and the toast names that status.
		assertEquals("Playlist not loaded: NOT_FOUND", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingATrackPlaysItAndThenTheNextOne() throws IOException {
		File first = file("first.mp3", "1");
		File second = file("second.mp3", "2");
		// MediaInfo(1000, 0) makes each file play for 1000 ms with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(first)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(second)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Without #EXTINF lines the titles become the file names.
		File list = file("play.m3u", "#EXTM3U\nfirst.mp3\nsecond.mp3\n");
		AudioplayerActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(list), context, AudioplayerActivity.class));

		track(activity, 0).performClick();
		Services.runAll();
		AudioService service = Services.get(AudioService.class);
		assertTrue(service.player.isPlaying());
		assertEquals(DataSource.toDataSource(context, Uri.fromFile(first)), shadowOf(service.player).getDataSource());
		// Advancing the main looper by the first track's 1000 ms lets it complete, after which the
		// player is expected to move to the second file.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Services.idle();
		assertTrue(service.player.isPlaying());
		assertEquals(DataSource.toDataSource(context, Uri.fromFile(second)), shadowOf(service.player).getDataSource());
	}

	@Test
	public void aTrackThatCannotBeResolvedIsToldToTheUser() {
		String missing = new File(context.getFilesDir(), "missing.mp3").getPath();
		// Two ways resolve can fail: a local path naming no file, and a scheme that is neither
		// file nor http(s).
		AudioplayerActivity activity = launchWith(new AudioItem(missing, "Missing"), new AudioItem("ftp://example.org/a.mp3", "Ftp"));
		track(activity, 0).performClick();
		assertEquals("File not found: " + missing, ShadowToast.getTextOfLatestToast());
		track(activity, 1).performClick();
		assertEquals("Cannot play ftp://example.org/a.mp3", ShadowToast.getTextOfLatestToast());
		// Neither failure may start a service.
		assertNull(Services.nextStarted());
	}

	/**
	 * Long-presses the only track and waits for the info dialog.
	 */
	private AlertDialog showInfo(AudioplayerActivity activity) {
		track(activity, 0).performLongClick();
		// Tags are read on an AsyncTask, so the dialog can only be checked once the flag is set.
		Services.await(() -> activity.showingTrackInfo);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void trackInfoOfATaggedFileShowsItsTags() throws IOException {
		String path = file("tagged.mp3", "x").getPath();
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		// No album tag is added, so TrackInfo turns the missing album into an empty string in the
		// message.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		AudioplayerActivity activity = launchWith(new AudioItem(path, "Tagged"));
		AlertDialog dialog = showInfo(activity);
		assertEquals("Tagged", shadowOf(dialog).getTitle().toString());
		assertEquals("Artist: The Artist\nAlbum: \nYear: 1999\n\nPath: " + path, shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		Services.idle();
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void trackInfoOfAFileWithoutTagsShowsItsPath() throws IOException {
		String path = file("plain.mp3", "x").getPath();
		AudioplayerActivity activity = launchWith(new AudioItem(path, "Plain"));
		// With no tags TrackInfo.read returns null, yet the dialog still shows every label, left
		// empty.
		assertEquals("Artist: \nAlbum: \nYear: \n\nPath: " + path, shadowOf(showInfo(activity)).getMessage().toString());
	}

	@Test
	public void trackInfoOfAUrlShowsItsPathAndTitle() {
		AudioplayerActivity activity = launchWith(new AudioItem("https://example.org/a.mp3", "Remote"));
		AlertDialog dialog = showInfo(activity);
		assertEquals("Remote", shadowOf(dialog).getTitle().toString());
		// Only the path line is checked for a URL.
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Path: https://example.org/a.mp3"));
	}

	@Test
	public void trackInfoWithoutAUsablePathIsAToast() {
		// An empty path has neither a URL scheme nor a local file, so no dialog opens and a toast
		// is shown instead.
		AudioplayerActivity activity = launchWith(new AudioItem("", "Nowhere"));
		track(activity, 0).performLongClick();
		Services.idle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void theGridTakesMoreColumnsWhenWider() {
		RuntimeEnvironment.setQualifiers("w320dp-h640dp");
		// Column counts come from the width qualifiers and the grid resources: 320dp gives 2 and
		// 720dp gives 4.
		assertEquals(2, ((GridLayoutManager) launchWith().grid.getLayoutManager()).getSpanCount());
		// Destroyed before the qualifiers change so that the next launch builds a fresh activity.
		controller.destroy();
		RuntimeEnvironment.setQualifiers("w720dp-h640dp");
		RecyclerView grid = launchWith().grid;
		assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
		// Attached again, it keeps the count that its width gives
		ViewGroup parent = (ViewGroup) grid.getParent();
		parent.removeView(grid);
		parent.addView(grid);
		assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
	}
}
