package com.dorretec.dancemonkey;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles services (on separate threads) for loading, expanding and saving playlists.
 * All actions for this service are started via Intents.
 * Provides static utility methods for getting information about the currently loaded/expanded playlists, creating Intents for starting service actions, etc.
 */
public class AudioplayerPlaylistManager extends IntentService {
	/**
	 * Kept in step with shared preferences by setStatus(), so other components can read it through
	 * readStatus(). Broadcasts read this in-memory copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These three are volatile because onStartCommand() runs on the main thread, while
	 * onHandleIntent() reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	// references to the current loaded/expanded Playlist
	private static Playlist currentPlaylist;
	
	private static final String ACTION_PREFIX =
		"com.example.dancemonkey.Audioplayer_1579081014_d485f5f125_7dfe56ebe4.PlaylistManager.";
	public static final String getPrefix() { return ACTION_PREFIX; }
	// Name of the shared preferences file holding the status
	private static final String PREFS_NAME =
		"com.example.dancemonkey.Audioplayer_1579081014_d485f5f125_7dfe56ebe4.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.example.dancemonkey.PlaylistManager.extra.";
	// Broadcast action names
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	// Intent actions received from other components 
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Extras in Intents received from/sent to other components
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// SharedPreferences keys for saving status info
	public static final String PREF_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86400000. This applies only when a LOAD intent has no max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L; // 24 hours in milliseconds
	// End consts

	
	public AudioplayerPlaylistManager() {
	    super("Audioplayer_1579081014_d485f5f125_7dfe56ebe4_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent that accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, finds the file stale or missing, or hits an
	 * I/O error. If the load is cancelled or fails without an exception, status stays as the
	 * caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
			    // Taken before reading, so the time spent reading the file does not add to the
			    // age.
			    long now = System.currentTimeMillis();
			    
				loader.readFile(this, filename);		
				if (!loader.isCancelled() && !loader.hasFailed()) {				
					// Loading was neither cancelled nor failed, so check whether the playlist is too old.
					long age = now - loader.timestamp;
					// A maxAge of 0 or less skips the check. A timestamp in the future (negative
					// age) counts as stale. For example, with maxAge 86400000 a file written
					// 90000000 ms ago is STALE.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						// Playlist is too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist is fresh.
						result = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent() broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so this catch must stay before the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Static method for reading the current status of PlaylistManager as stored in
	 * shared preferences.
	 * NOTE: the stored value may be out of date.
	 * @return The latest status
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when the key has never been written.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf() throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}
	
	/**
	 * Every status change goes through here, so the field and the stored value match.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Saves a key/value pair in shared preferences
	 * @param key
	 * @param status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus() right after setStatus() sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message about a failure loading under filename, and/or a playlist with an ID
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		// The status extra comes from the current field, so callers must call setStatus() before
		// this.
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);					
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
		
	// Public API
	
	/**
	 * Return the static reference to the last loaded/expanded playlist.  This will be the playlist that AudioService is using.
	 * @return Playlist that is being played, might not be changed for a while 
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Replaces the static reference to the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns whether or not PlaylistManager is currently expanding a playlist.
	 * Note this only reads stored status and could be out-of-date.
	 * @return true if expanding; false if not or does not know
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// The stored value is only as current as the last setStatus() call.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether or not PlaylistManager is currently loading a playlist.
	 * Note this only reads stored status and could be out-of-date.
	 * @return true if loading; false if not or does not know
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether or not PlaylistManager is currently saving a playlist.
	 * Note this only reads stored status and could be out-of-date.
	 * @return true if saving; false if not or does not know
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as saving too, since an expand may save when it finishes.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Saves the playlist, if any
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returns here so that the error status and broadcast below run only on failure.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Broadcasts a message that a playlist was successfully saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Called automatically when the service is first created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers use this, so they depend on onCreate() having run.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called when service is shut down and destroyed.
	 */
	@Override
	public void onDestroy() {
		// If we're currently loading or expanding, cancel it
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isParsing())) {
			// A loader used for saving is left alone, so a write in progress is not cut short.
			loader.cancelState = Playlist.PlaylistLoader.LoadCancel.REQUESTED;
		}
		// An expander waiting to start is cancelled as well as a running one.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on one worker thread and handles intents one at a time. CANCEL takes effect in
	 * onStartCommand(), on the main thread, so it can reach work that is already running.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {		
		// Use Intent to figure out what to do
		if (intent != null) {
		    final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so a missing name moves LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				// Get the filename sent with the Intent
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Get any extras -- first get max age if set
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Then call loadPlaylist()
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was built.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						//  If we've been cancelled along the way, send an error broadcast with status updated
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						//  If loadPlaylist() worked, send PLAYLIST_LOADED broadcast
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist() see the new playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						//  If loadPlaylist() didn't work, send PLAYLIST_NOT_LOADED with status updated
						Intent i = new Intent();
						i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {	
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;

				// Read the playlist last modified by/loaded by/previously expanded by the service, if any
				Playlist playlist = currentPlaylist;

				// EXPAND works only on currentPlaylist. With none, it ends at ERROR_EXPANDING with
				// no ID in the broadcast.
				String playlistId = null;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId; 
				if (playlist != null) {
					playlistId = playlist.id;
					// All four IDs are needed. A missing one defaults to 0, which is never a valid
					// resource ID, so getStringArray() throws Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);	
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Get the filename sent with the Intent, if any
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					boolean saveAfterExpanding = false; 
					// An empty filename turns off saving after the expand.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Expand the current playlist unless already cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						result = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}

					// Checked after expanding, so a cancel during the expand reports
					// CANCELLED_EXPANDING instead of a result.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						//  Notify the audio service
						AudioService.onPlaylistExpanded(result);
						
						//  Broadcast PLAYLIST_EXPANDED
						if (result != null) {
							Intent i = new Intent();
							i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// From here on, SAVE and a later EXPAND work on the expanded copy.
							currentPlaylist = result;
							i.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(i);
						}

						//  If "save after expanding" then save it now
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast and moves status on to SAVED or
							// ERROR_SAVING.
							savePlaylist(result, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}			
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist() reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			    // extra check -- already handled this in onStartCommand
			}
		}
	}
	
	/**
	 * Does the actual work of expanding the playlist.
	 * @param sourcePlaylist
	 * @param filesResId
	 * @param titlesResId
	 * @param descriptionsResId
	 * @param trackTypesResId
	 * @return The expanded copy of sourcePlaylist, ready to play
	 */
	private Playlist expandPlaylist(Playlist sourcePlaylist, int filesResId,
			int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist result = null;
		Resources resources = getResources();
		if (resources != null) {
			// Kept in a field so onStartCommand() and onDestroy() can cancel it from another
			// thread.
			expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
			if (expander != null) {
				final String [] filenames = resources.getStringArray(filesResId);
				final String [] titles = resources.getStringArray(titlesResId);
				final String [] descriptions = resources.getStringArray(descriptionsResId);
				final String [] trackTypeTags = resources.getStringArray(trackTypesResId);
				expander.description = sourcePlaylist.description;
				expander.version = sourcePlaylist.version;
				expander.urlBase = sourcePlaylist.urlBase;
				
				expander.extras = sourcePlaylist.extras;
				result = expander.expand(filenames, titles, descriptions, trackTypeTags).getResult();
			}
		}
		return result;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Figure out whether this it was sent to cancel
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set on the main thread and read by onHandleIntent() on the worker thread.
				cancelled = true;
				if (loader != null) {
					loader.cancelState = Playlist.PlaylistLoader.LoadCancel.REQUESTED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// If we're cancelling, stop the service.
				this.stopSelf();
			}
		}
		// The super call also queues CANCEL for onHandleIntent(), where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
