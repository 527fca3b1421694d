/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in a static current playlist and reports each outcome as a local broadcast. A
 * load reads an M3U file through a Playlist.PlaylistLoader and rejects it as stale when it is
 * older than a maximum age. An expand builds a new playlist from four string-array resources and
 * can then save it, and a save writes the current playlist to a file. The status field is assigned
 * only in setStatus, which also persists it in shared preferences so the static helpers can query
 * it without a service instance. Cancel requests skip the queue: onStartCommand flags them and
 * cancels the active loader or expander.
 */
package com.dorretec.dancemonkey;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results through local broadcasts.
 */
public class Audioplayer_1579083421_0496ba7b26_5442abfce3_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.example.dancemonkey";
	/**
	 * Prefix for every action string and also the shared-preferences file name; getActionPrefix
	 * returns it with a trailing dot so receivers can match the broadcasts below.
	 */
	private static final String SERVICE_NAME = PACKAGE_NAME + ".Audioplayer_1579083421_0496ba7b26_5442abfce3.PlaylistManager";

	private static final String ACTION_LOAD = SERVICE_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = SERVICE_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = SERVICE_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = SERVICE_NAME + ".action.CANCEL";
	/**
	 * Broadcasts sent back to receivers; depending on the case they carry EXTRA_FILENAME,
	 * EXTRA_PLAYLIST_ID or EXTRA_STATUS.
	 */
	private static final String ACTION_PLAYLIST_LOADED = SERVICE_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = SERVICE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = SERVICE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = SERVICE_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = SERVICE_NAME + ".broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Each of these four extras names a string-array resource; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The same file and key are read by readStatus, and the value is stored as the enum constant
	 * name.
	 */
	private static final String PREF_PLAYLIST_MANAGER = SERVICE_NAME;
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Instance of Playlist.PlaylistLoader is kept in a volatile class variable so that we can use it to cancel the loading.
	private volatile Playlist.PlaylistLoader loader;

	// Instance of Playlist.PlaylistExpander is kept in a volatile class variable so that we can use it to cancel the expansion.
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives the service instance between requests and is shared with
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	// The cancelled flag is set when a cancel request arrives in onStartCommand().
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcast;

	public Audioplayer_1579083421_0496ba7b26_5442abfce3_PlaylistManager () {
		super ("Audioplayer_1579083421_0496ba7b26_5442abfce3_PlaylistManager");
	}

	/**
	 * Create an Intent to use to send a message to this service to load a playlist,
	 * without a maximum cache age.
	 *
	 * @param context
	 * @param filename full path of M3U playlist file to load.
	 * @return The configured Intent.
	 */
	static Intent buildLoadIntent (Context context, String filename) {
		Intent intent = new Intent (ACTION_LOAD, null, context, Audioplayer_1579083421_0496ba7b26_5442abfce3_PlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, filename);
		// An explicit 0 disables the age check, because onHandleIntent defaults to one day when
		// this extra is absent.
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed; on cancel or
	 * failure the status stays as the caller set it, normally LOADING.
	 */
	private Playlist loadPlaylist (String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader ();
		if (loader != null) {
			long now = 0;
			try {
				// Taken before reading, so age is measured from the start of the request. Example:
				// with maxAge 86400000 and a loader timestamp 90000000 ms earlier, age 90000000
				// exceeds maxAge and the result is STALE.
				now = System.currentTimeMillis ();
				loader.readFile (this, filename);
				if (!loader.isCancelled () && !loader.hasFailed ()) {
					long age = now - loader.timestamp;
					// A maximum age of zero or less means that any age is accepted.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus (PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.buildPlaylist (this);
					setStatus (PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded (playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; PlaylistStatus.valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences (PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains (PREF_STATUS)) {
				String value = sp.getString (PREF_STATUS, PlaylistStatus.UNKNOWN.name ());
				status = PlaylistStatus.valueOf (value);
			}
		}
		return status;
	}

	public static String getActionPrefix () {
		return SERVICE_NAME + ".";
	}

	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it replaces
	 * the loader field with a writer, so a cancel from onStartCommand reaches the write; onDestroy
	 * skips it while the status is SAVING.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals (filename)) {
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
			return;
		}
		setStatus (PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader (playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.writeFile (this, filename);
			setStatus (PlaylistStatus.SAVED);
			broadcastPlaylistSaved (filename);
		} catch (IOException e) {
			e.printStackTrace ();
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
	}

	/**
	 * The field is set before persisting because broadcastError reads the field to fill
	 * EXTRA_STATUS.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		storeStatus (PREF_STATUS, this.status);
	}

	private void broadcastPlaylistSaved (String filename) {
		Intent intent = new Intent ();
		intent.setAction (ACTION_PLAYLIST_SAVED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast (intent);
	}

	private void storeStatus (String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences (PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit ();
			if (spe != null) {
				spe.putString (key, status.name ());
				// commit writes synchronously on the worker thread, so the stored status is
				// already updated when setStatus returns.
				spe.commit ();
			}
		}
	}

	private void broadcastError (String filename, String playlistId) {
		Intent intent = new Intent ();
		intent.setAction (ACTION_ERROR);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_STATUS, status.name ());
		if (filename != null) {
			intent.putExtra (EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast (intent);
	}

	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so any ContextWrapper can
	 * call them without holding the service.
	 */
	static boolean isExpanding (ContextWrapper context) {
		return readStatus (context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus (context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus (context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate () {
		super.onCreate ();
		// Every broadcast helper uses localBroadcast, so onCreate must run before any intent is
		// handled, which IntentService ensures.
		localBroadcast = LocalBroadcastManager.getInstance (this);
	}
	
	@Override
	public void onDestroy () {
		// Cancels a read or write unless a save is in progress, and cancels an expander that has
		// started or is running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading () || loader.isWriting ())) {
			loader.cancelState = Playlist.PlaylistLoader.LoadCancel.CANCELLED;
		}
		if (expander != null && (expander.isStarted () || expander.isRunning ())) {
			expander.cancel ();
		}
		super.onDestroy ();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 *               This may be null if the service is being restarted after
	 *               its process has gone away.
	 */
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction ();
			if (ACTION_LOAD.equals (action)) {
				// Persisted before the filename is validated, so isLoadingOrExpanding reports true
				// for the whole request.
				setStatus (PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra (EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAge = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals (filename)) {
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				} else {
					Playlist playlist = loadPlaylist (filename, maxAge);
					// Cancellation takes precedence over the result, even when a playlist was
					// built; it checks the service flag as well as the loader and expander states.
					if (cancelled || (loader != null && loader.isCancelled ()) || (expander != null && expander.isCancelled ())) {
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					} else if (playlist == null) {
						// EXTRA_STATUS carries the status loadPlaylist set, for example STALE or
						// NOT_FOUND, so receivers can tell an old file from a missing one.
						Intent si = new Intent ();
						si.setAction (ACTION_PLAYLIST_NOT_LOADED);
						si.addCategory (Intent.CATEGORY_DEFAULT);
						si.putExtra (EXTRA_STATUS, status.name ());
						si.putExtra (EXTRA_FILENAME, filename);
						localBroadcast.sendBroadcast (si);
					} else {
						if (playlist != null) {
							Intent si = new Intent ();
							si.setAction (ACTION_PLAYLIST_LOADED);
							si.addCategory (Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							si.putExtra (EXTRA_FILENAME, filename);
							si.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcast.sendBroadcast (si);
						}
					}
				}
			} else if (ACTION_EXPAND.equals (action)) {
				setStatus (PlaylistStatus.EXPANDING);
				// Expansion works on the current playlist; without an earlier load or
				// setCurrentPlaylist the branch at the end reports ERROR_EXPANDING with no ids.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra (EXTRA_FILENAME);
					// An empty filename disables saving; a null filename still reads the flag, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals (filename) ? false : intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlist.id);
					} else {
						Resources resources = getResources ();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander (playlist.id, playlist.name);
							if (expander != null) {
								// Precondition: all four extras must name string-array resources,
								// since getStringArray throws Resources.NotFoundException for an
								// id that does not exist, such as the default 0.
								String[] files = resources.getStringArray (filesResId);
								String[] titles = resources.getStringArray (titlesResId);
								String[] descriptions = resources.getStringArray (descriptionsResId);
								String[] trackTypes = resources.getStringArray (trackTypesResId);
								// The id and name pass through the constructor; the other metadata
								// is copied so the expanded playlist keeps it.
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.version = playlist.version;
								expanded = expander
										.expand (files, titles, descriptions, trackTypes)
										.getResult ();
							}
						}
					}
					// The !cancelled test in the next branch keeps a request already reported as
					// cancelled from also being reported as ERROR_EXPANDING.
					if (expander != null && expander.isCancelled ()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					} else if (expanded == null && !cancelled) {
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);
					} else if (expanded != null) {
						setStatus (PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast and before any save; when
						// a save follows, the status moves on from EXPANDED to SAVING and then
						// SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded (expanded);
						if (expanded != null) {
							Intent si = new Intent ();
							si.setAction (ACTION_PLAYLIST_EXPANDED);
							si.addCategory (Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							si.putExtra (EXTRA_PLAYLIST_ID, expanded.id);
							localBroadcast.sendBroadcast (si);
						}
						if (saveAfterExpanding) {
							savePlaylist (expanded, filename);
						}
					}
				} else {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			} else if (ACTION_SAVE.equals (action)) {
				setStatus (PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again when it accepts its arguments, or ERROR_SAVING
				// when the playlist or filename is missing.
				savePlaylist (currentPlaylist, intent.getStringExtra (EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals (action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, so a cancel takes effect while the
		// worker is still busy. This class never clears the flag, so later requests handled by the
		// same instance see it. stopSelf leads to onDestroy, and the intent is still queued
		// through super, where onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals (intent.getAction ())) {
			cancelled = true;
			// Cancel loader if it was in progress.
			if (loader != null) {
				loader.cancelState = Playlist.PlaylistLoader.LoadCancel.CANCELLED;
			}
			// Cancel expander if it was in progress.
			if (expander != null) {
				expander.cancel ();
			}
			stopSelf ();
		}
		return super.onStartCommand (intent, flags, startId);
	}

}
