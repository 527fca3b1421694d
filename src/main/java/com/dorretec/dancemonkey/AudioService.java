/*
 * A PLAY command releases any current MediaPlayer and prepares a new one asynchronously, starting
 * it in onPrepared. When a track completes, its path is looked up in the static playlist and the
 * following AudioItem goes to TrackResolver; onResolved plays it. The end of the list, a path not
 * found and a failed resolve all stop the service. currentPath and nextPath carry the playlist
 * position across these asynchronous steps.
 */
package com.dorretec.dancemonkey;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/**
 * The player: plays a resolved track with MediaPlayer when asked (action PLAY, the track's Uri as
 * data, its playlist path as extra PATH), and when a track ends goes on with the next track of the
 * playlist that the playlist managers loaded or expanded last.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, TrackResolver.Callback {
	static final String ACTION_PLAY = "com.dorretec.dancemonkey.AudioService.action.PLAY";
	static final String EXTRA_PATH = "com.dorretec.dancemonkey.extra.PATH";

	/**
	 * Static and volatile because the playlist managers set it without a service instance; the
	 * latest load or expansion wins.
	 */
	private static volatile Playlist playlist;

	MediaPlayer player;
	private String currentPath;
	private String nextPath;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction()))
			play(intent.getData(), intent.getStringExtra(EXTRA_PATH));
		// The service is not restarted after being killed; playback resumes only with a new PLAY
		// command.
		return START_NOT_STICKY;
	}

	private void play(Uri uri, String path) {
		if (player != null)
			player.release();
		// currentPath is what onCompletion later searches for in the playlist.
		currentPath = path;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(this, uri);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			stopSelf();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		List<AudioItem> tracks = (playlist != null) ? playlist.tracks : null;
		// Stops one short of the end because the last track has no successor. Example: with tracks
		// a, b, c, finishing b resolves c and finishing c stops the service. Duplicate paths match
		// their first occurrence.
		for (int i = 0; tracks != null && i < tracks.size() - 1; i++) {
			if (tracks.get(i).path.equals(currentPath)) {
				// nextPath is kept because onResolved receives only the ResolvedTrack, not the
				// playlist path.
				nextPath = tracks.get(i + 1).path;
				TrackResolver.resolve(this, tracks.get(i + 1), this);
				return;
			}
		}
		// Reached with no playlist, at its last track, or when the path is not in it.
		stopSelf();
	}

	@Override
	public void onResolved(ResolvedTrack track) {
		play(track.uri, nextPath);
	}

	@Override
	public void onFailure(String message, int code) {
		stopSelf();
	}

	@Override
	public void onDestroy() {
		if (player != null)
			player.release();
		player = null;
		super.onDestroy();
	}
}
