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
 * Its callbacks are the classes AudioplayerActivity$16 to $19, so this class makes no anonymous
 * classes of its own.
 */
public class AudioplayerActivity extends Activity implements DialogInterface.OnDismissListener {
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	String resolveErrorMessage;
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoYear = "";
	String infoComment = "";
	String infoPath = "";
	boolean showingTrackInfo;
	private String infoText = "";
	private AsyncTask<String, Void, TrackInfo> trackInfoTask;

	RecyclerView grid;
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
		showPlaylist(AudioplayerPlaylistManager.getCurrentPlaylist());

		IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(AudioplayerPlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(AudioplayerPlaylistManager.getPrefix() + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		Uri playlistFile = getIntent().getData();
		if (playlistFile != null && playlistFile.getPath() != null)
			startService(AudioplayerPlaylistManager.createLoadIntent(this, playlistFile.getPath()));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		access$5300(this);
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
		resolveErrorMessage = null;
		TrackResolver.resolve(this, item, new AudioplayerActivity$16(this, item));
		if (resolveErrorMessage != null)
			Toast.makeText(this, resolveErrorMessage, Toast.LENGTH_LONG).show();
	}

	static void access$3300(AudioplayerActivity activity, AudioItem item, ResolvedTrack track) {
		Intent play = new Intent(AudioService.ACTION_PLAY, track.uri, activity, AudioService.class);
		play.putExtra(AudioService.EXTRA_PATH, item.path);
		activity.startService(play);
	}

	// Track info ---------------------------------------------------------------------------
	void showTrackInfo(AudioItem item) {
		access$5300(this);
		showDialog(DIALOG_GETTING_TRACK_INFO);
		File file = TrackResolver.localFile(item.path);
		if (TrackResolver.isUrl(item.path))
			runOnUiThread(new AudioplayerActivity$18(this, item));
		else if (file != null)
			trackInfoTask = TrackInfo.readInBackground(file.getPath(), new AudioplayerActivity$17(this, item));
		else
			runOnUiThread(new AudioplayerActivity$19(this));
	}

	// Stops pending info work
	static void access$5300(AudioplayerActivity activity) {
		if (activity.trackInfoTask != null)
			activity.trackInfoTask.cancel(false);
		activity.trackInfoTask = null;
	}

	// Puts the info fields into the text of the info dialog
	static void access$5100(AudioplayerActivity activity) {
		activity.infoText = activity.getString(R.string.track_info, activity.infoArtist, activity.infoAlbum,
				activity.infoYear, activity.infoComment, activity.infoPath);
	}

	// Removes an earlier info dialog, so that showDialog builds it afresh
	static void access$5500(AudioplayerActivity activity) {
		activity.removeDialog(DIALOG_TRACK_INFO);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TRACK_INFO) {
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
		showingTrackInfo = false;
	}

	// The grid -----------------------------------------------------------------------------
	private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView view = new TextView(AudioplayerActivity.this);
			view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			int padding = (int) (16 * getResources().getDisplayMetrics().density);
			view.setPadding(padding, padding, padding, padding);
			return new TrackHolder(view);
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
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
			playTrack(item);
		}

		@Override
		public boolean onLongClick(View view) {
			showTrackInfo(item);
			return true;
		}
	}
}
