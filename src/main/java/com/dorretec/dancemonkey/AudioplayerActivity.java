/*
 * Grid rows are TextViews bound to a private copy of the current playlist's tracks, refilled
 * whenever the playlist manager broadcasts a load. Playing goes through TrackResolver and then a
 * PLAY command to AudioService that carries the track's playlist path. Track info uses managed
 * dialogs: a waiting dialog first, then a title-and-text dialog built from the info fields. For
 * local files TrackInfo reads tags in the background, and URLs get a path-and-title fallback. Only
 * one tag read is tracked at a time; starting another or destroying the activity cancels it.
 */
package com.dorretec.dancemonkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: the current playlist's tracks in a grid. Tapping a track plays it through
 * AudioService, long-pressing it shows its info. Started with a playlist file, it has
 * AudioplayerPlaylistManager load that file and shows its tracks once loaded.
 */
public class AudioplayerActivity extends Activity implements DialogInterface.OnDismissListener {
	/**
	 * Managed dialog ids, passed to showDialog and removeDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Set only by PlayOnResolved.onFailure and read right after resolve returns in playTrack.
	 */
	String resolveErrorMessage;
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoYear = "";
	String infoComment = "";
	String infoPath = "";
	/**
	 * True from showing the info dialog until it is dismissed.
	 */
	boolean showingTrackInfo;
	private String infoText = "";
	/**
	 * Only the tag read for local files is kept here; the URL and no-file cases start no task.
	 */
	private AsyncTask<String, Void, TrackInfo> trackInfoTask;

	RecyclerView grid;
	/**
	 * A copy, so changes to a Playlist object reach the adapter only when showPlaylist runs again.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent("com.dorretec.dancemonkey.AudioCache.action.START", null, this, AudioCacheService.class));

		grid = new RecyclerView(this);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		grid.setAdapter(new TrackAdapter());
		setContentView(grid);
		// Shows whatever playlist is current at once; null gives an empty grid until a load
		// broadcast arrives.
		showPlaylist(AudioplayerPlaylistManager.getCurrentPlaylist());

		IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(AudioplayerPlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(AudioplayerPlaylistManager.getPrefix() + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered in onCreate and unregistered in onDestroy, so broadcasts arrive for as long
		// as the activity exists, even in the background.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		Uri playlistFile = getIntent().getData();
		// Only a Uri with a path starts a load; the grid refreshes when PLAYLIST_LOADED comes
		// back.
		if (playlistFile != null && playlistFile.getPath() != null)
			startService(AudioplayerPlaylistManager.createLoadIntent(this, playlistFile.getPath()));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		cancelTrackInfoTask();
		super.onDestroy();
	}

	private void showPlaylist(Playlist playlist) {
		tracks.clear();
		if (playlist != null)
			tracks.addAll(playlist.tracks);
		grid.getAdapter().notifyDataSetChanged();
	}

	private class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((AudioplayerPlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED").equals(intent.getAction())) {
				showPlaylist(AudioplayerPlaylistManager.getCurrentPlaylist());
			} else {
				String status = intent.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS);
				Toast.makeText(AudioplayerActivity.this, getString(R.string.playlist_not_loaded, status), Toast.LENGTH_LONG).show();
			}
		}
	}

	// Playing ----------------------------------------------------------------------------
	void playTrack(AudioItem item) {
		// Reset first so a message from an earlier attempt is not shown again. The toast appears
		// only when onFailure runs before resolve returns; a failure reported later sets the field
		// without showing anything.
		resolveErrorMessage = null;
		TrackResolver.resolve(this, item, new PlayOnResolved(item));
		if (resolveErrorMessage != null)
			Toast.makeText(this, resolveErrorMessage, Toast.LENGTH_LONG).show();
	}

	private void play(AudioItem item, ResolvedTrack track) {
		// The resolved Uri is played, and the item's playlist path goes with it so AudioService
		// can find the next track when this one ends.
		Intent play = new Intent(AudioService.ACTION_PLAY, track.uri, this, AudioService.class);
		play.putExtra(AudioService.EXTRA_PATH, item.path);
		startService(play);
	}

	private final class PlayOnResolved implements TrackResolver.Callback {
		final AudioItem item;

		PlayOnResolved(AudioItem item) {
			this.item = item;
		}

		@Override
		public final void onFailure(String message, int code) {
			// Only these two codes record the message. Any other failure code is ignored.
			if ((code == TrackResolver.ERROR_UNSUPPORTED_PATH) || (code == TrackResolver.ERROR_FILE_NOT_FOUND)) {
				resolveErrorMessage = message;
			}
		}

		@Override
		public final void onResolved(ResolvedTrack track) {
			// Hands the item captured at creation, together with the resolved track.
			play(item, track);
		}
	}

	// Track info ---------------------------------------------------------------------------
	void showTrackInfo(AudioItem item) {
		// Cancels any earlier tag read so that at most one stays pending.
		cancelTrackInfoTask();
		showDialog(DIALOG_GETTING_TRACK_INFO);
		File file = TrackResolver.localFile(item.path);
		// URLs are checked before the local file, so a URL never gets a tag read. Called on the UI
		// thread, as from a long click, runOnUiThread runs the Runnable at once.
		if (TrackResolver.isUrl(item.path))
			runOnUiThread(new ShowPathAndTitle(item));
		else if (file != null)
			trackInfoTask = TrackInfo.readInBackground(file.getPath(), new ShowTags(item));
		else
			runOnUiThread(new ReportNoTrackInfo());
	}

	// Stops pending info work
	private void cancelTrackInfoTask() {
		if (trackInfoTask != null)
			trackInfoTask.cancel(false);
		trackInfoTask = null;
	}

	// Puts the info fields into the text of the info dialog
	private void updateInfoText() {
		infoText = getString(R.string.track_info, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
	}

	// Removes an earlier info dialog, so that showDialog builds it afresh
	private void removeTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	private final class ShowTags implements TrackInfoListener {
		final AudioItem item;

		ShowTags(AudioItem item) {
			this.item = item;
		}

		@Override
		public final void onInfoReady(TrackInfo info) {
			// The getting-info dialog is removed before the info dialog is shown.
			removeDialog(DIALOG_GETTING_TRACK_INFO);
			// The task has finished by now; this only clears the field so a later cancel does not
			// target it.
			cancelTrackInfoTask();
			infoPath = item.path;
			// With null info, artist, album and year are set empty. The title always comes from the
			// item, not from the info.
			if (info != null) {
				infoArtist = info.artist;
				infoAlbum = info.album;
				infoYear = info.year;
			} else {
				infoArtist = "";
				infoAlbum = "";
				infoYear = "";
			}
			// No comment is taken from the tags, so this field is always empty.
			infoComment = "";
			infoTitle = item.title;
			updateInfoText();
			showingTrackInfo = true;
			removeTrackInfoDialog();
			showDialog(DIALOG_TRACK_INFO);
		}
	}

	private final class ShowPathAndTitle implements Runnable {
		final AudioItem item;

		ShowPathAndTitle(AudioItem item) {
			this.item = item;
		}

		@Override
		public final void run() {
			// Fallback that shows the info dialog with only the item's path and title. Every tag
			// field is cleared.
			removeDialog(DIALOG_GETTING_TRACK_INFO);
			cancelTrackInfoTask();
			removeTrackInfoDialog();
			infoPath = item.path;
			infoArtist = "";
			infoAlbum = "";
			infoYear = "";
			infoComment = "";
			infoTitle = item.title;
			updateInfoText();
			showingTrackInfo = true;
			showDialog(DIALOG_TRACK_INFO);
		}
	}

	private final class ReportNoTrackInfo implements Runnable {
		@Override
		public final void run() {
			// With neither a URL nor a local file there is only a toast and no info dialog.
			removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(AudioplayerActivity.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TRACK_INFO) {
			// The title and text are read here, when the dialog is built, which is why both info
			// paths remove the old dialog before calling showDialog.
			Dialog dialog = new AlertDialog.Builder(this)
					.setTitle(infoTitle)
					.setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			dialog.setOnDismissListener(this);
			return dialog;
		}
		if (id == DIALOG_GETTING_TRACK_INFO)
			return new AlertDialog.Builder(this).setMessage(R.string.getting_track_info).create();
		return super.onCreateDialog(id);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only the info dialog has this listener set, so only its dismissal clears the flag.
		showingTrackInfo = false;
	}

	// The grid -----------------------------------------------------------------------------
	private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView view = new TextView(AudioplayerActivity.this);
			view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// 16 dp in pixels; for example, density 2.0 gives 32 px on each side.
			int padding = (int) (16 * getResources().getDisplayMetrics().density);
			view.setPadding(padding, padding, padding, padding);
			return new TrackHolder(view);
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			// The holder keeps the item for its click handlers; a recycled holder gets the item of
			// its new position.
			holder.item = tracks.get(position);
			((TextView) holder.itemView).setText(holder.item.title);
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	private class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		AudioItem item;

		TrackHolder(View view) {
			super(view);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// item is whatever onBindViewHolder last stored for this row.
			playTrack(item);
		}

		@Override
		public boolean onLongClick(View view) {
			showTrackInfo(item);
			// Returning true consumes the long press, so no click follows it.
			return true;
		}
	}
}
