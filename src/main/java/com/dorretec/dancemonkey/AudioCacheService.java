package com.dorretec.dancemonkey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the active AudioCacheMap and starts the saver, loader, downloader and updater services. It
 * turns their local broadcasts into cache updates and its own AudioCache broadcasts. All receivers
 * are registered with LocalBroadcastManager, which delivers on the main thread, so the fields here
 * are not touched by two handlers at once.
 */
public class AudioCacheService extends Service  implements AudioCacheController {
	// Attributes =========================
	private String savingFilename;
	private String loadingFilename;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Raised by each download() call that starts a download. Lowered by each terminal
	 * broadcast for a tracked download and clamped at 0. When it reaches 0 the cache is saved if
	 * changed and the foreground notification is removed.
	 */
	private int activeDownloads;
	/**
	 * Null stands for "no pending downloads". Handlers set it back to null after removing the last
	 * key, and isQueued treats null as empty.
	 */
	private Set<String> pendingDownloads; // For keeping track of queued/downloading items that have not completed yet

	/**
	 * Both fields are wall-clock milliseconds and start at 0. hasUnsavedChanges compares them, so
	 * a fresh service reports no changes until one is recorded.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Empty string means no cache file is current. setCurrentFile treats the first non-empty name
	 * specially.
	 */
	private String currentFilename = "";
	private String pendingFilename = ""; // Queued file to load after current file has been saved

    private AudioCacheController.StatusListener listener; // Layer for getting and returning information to the outside

    // Interface implementation ===========
	private AudioCacheMap.DeleteListener deleteListener =
			new AudioCacheMap.DeleteListener() {
				@Override
				public final void onFileDeleted(String key, String path, boolean success) {
					if (success)
						AudioCacheService.this.broadcastDeleted(key, path);
					else
						AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
				}
			};
    /**
     * This map has no name and no statusListener until onCreate attaches one. The first
     * setCurrentFile merges it into the named map.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	private AudioCacheController.StatusListener statusListener =
			new AudioCacheController.StatusListener() {
				@Override
				public final void onStatusChanged(String key, CacheItem.CacheStatus newStatus) {
					// Broadcast status change
					AudioCacheService.this.lastChangeTime = System.currentTimeMillis(); // Mark cache as having changed
					Intent intent = new Intent();
					intent.setAction("com.dorretec.dancemonkey.AudioCache.broadcast.STATUS_CHANGE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.dorretec.dancemonkey.extra.STATUS", newStatus.name());
					intent.putExtra("com.dorretec.dancemonkey.extra.FILE", key);
					localBroadcastManager.sendBroadcast(intent);
					if (AudioCacheService.this.listener != null) {
						AudioCacheService.this.listener.onStatusChanged(key, newStatus);
					}
				}
			};


    // Extra methods ======================
	static int getDefaultCacheSize() {
		// Same value that every AudioCacheMap built in this class receives as its first argument.
		return 1024;
	}

	// Notifications --------------------------------------------------------------------
	// Counts the download and keeps the service in the foreground
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		// Every call uses the same notification id, so repeated calls update one notification
		// rather than stacking new ones.
		startForeground(R.id.audio_download_notification, notification);
	}

	// Static methods =====================
	// Static cache objects ----------------------------------------------------------------------------
	private static Map<String,AudioCacheMap> cachesByName;

	/**
	 * Static registry shared by everything in the process. It outlives any one service instance. A
	 * null or empty name is ignored, and a null cache removes the entry for that name.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0)
			return;
		if (cachesByName == null)
			cachesByName = new ConcurrentHashMap<>();
		if (cachesByName == null)
			return;
		if (cache != null)
			cachesByName.put(filename, cache);
		else
			cachesByName.remove(filename);
	}

	/**
	 * Returns null for a null or empty name and before anything has been registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		return (filename != null && filename.length() > 0 && cachesByName != null) ? cachesByName.get(filename) : null;
	}

	/**
	 * Sets the notfound_<filename> flag that mergeAndDelete checks, so a missing or already merged
	 * file is not loaded again. apply() writes in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0)
			return;
		final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

	// Non-static methods =====================
	// Local broadcasts ---------------------------------------------------------------
    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorretec.dancemonkey.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorretec.dancemonkey.extra.FROM_URI", key);
        intent.putExtra("com.dorretec.dancemonkey.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorretec.dancemonkey.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorretec.dancemonkey.extra.FROM_URI", key);
        intent.putExtra("com.dorretec.dancemonkey.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorretec.dancemonkey.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorretec.dancemonkey.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorretec.dancemonkey.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorretec.dancemonkey.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dorretec.dancemonkey.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorretec.dancemonkey.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dorretec.dancemonkey.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorretec.dancemonkey.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dorretec.dancemonkey.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorretec.dancemonkey.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorretec.dancemonkey.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorretec.dancemonkey.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

	// Cache -----------------------------------------------------------------------------------
    private void saveCache(String key) {
        startSaving(key, currentCache);
    }

	/**
	 * Registers the map under the key before starting the saver, so the map can be reached by that
	 * name through getCache. Only the filename travels in the intent.
	 */
	private void startSaving(String key, AudioCacheMap cache) {
		if (key == null || key.length() <= 0 || cache == null)
			return;
		// No need for duplicate requests
		if (key.equals(savingFilename))
			return;
		final Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
		registerCache(key, cache);
		saveCacheIntent.putExtra("com.dorretec.dancemonkey.extra.FILENAME", key);
		// Cleared by the saver receiver on SAVED, CANCELLED or ERROR. Until then a second request
		// for the same name is dropped.
		savingFilename = key;
        // On Android 8.0 and later a service started this way must call startForeground shortly
        // after it starts.
        ContextCompat.startForegroundService(this, saveCacheIntent);

	}

	/**
	 * loadingFilename blocks a repeat request for the same file until a loader broadcast clears
	 * it.
	 */
	void startLoading(String filename) {
		if (filename == null || filename.length() <= 0)
			return;
		// Don't allow duplicate loading requests for the same file
		if (filename.equals(loadingFilename))
			return;
		final Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
		loadCacheIntent.putExtra("com.dorretec.dancemonkey.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(loadCacheIntent);
		// The pending file is now loading, so it must not be started again after the next save.
		if (filename.equals(pendingFilename))
			pendingFilename = "";
	}

    /**
     * Makes the named map current. When no map is registered under the name, a new one is
     * registered and loaded from file; with merging on, it starts with the current map's entries.
     * When the loader reports LOADED for this name, this method runs again with merging on.
     * Anything recorded in the interim map is then merged into the map registered at that point,
     * if it is a different object.
     */
    private void switchCache(String filename, boolean mustMergeExisting) {
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			AudioCacheMap previous = currentCache;
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			if (mustMergeExisting && previous != null)
				currentCache.merge(previous);
			currentCache.statusListener = statusListener; // Add listener to this cache
			registerCache(filename, currentCache);
			// Start loading
			startLoading(filename);
		} else {
			// A map taken from the registry may have been created without this service's
			// listeners, so they are attached again before it becomes current.
			cache.deleteListener = deleteListener;
			cache.statusListener = statusListener;
			// Merge the current cache into the found one if requested and they differ
			if (mustMergeExisting && currentCache != null && cache != currentCache)
				cache.merge(currentCache);
			// The merge goes into the found map, which then replaces currentCache. The previous
			// map stays reachable only through the registry.
			currentCache = cache;
		}
		// Set last, so callers inside switchCache still see the previous name.
		currentFilename = filename;
	}

	// Returns true if a download for this key is pending in this service
	boolean isQueued(String key) {
		// True for keys this service requested, and for keys it saw start DOWNLOADING for the
		// current cache.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

    public final void setItemSize(String key, int size) {
        if (currentCache != null)
            currentCache.setSize(key, size);
    }

    public final void setItemDownloaded(String key, boolean deletable) {
        if (currentCache != null)
            currentCache.setDownloaded(key, deletable);
    }

    public final void setItemProgress(String key, int progress, CacheItem.CacheStatus status) {
        if (currentCache != null)
            currentCache.setProgress(key, progress, status);
    }

    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (currentCache != null)
            currentCache.setStatus(key, status);
    }

    /**
     * The parameter shadows the field; this.currentFilename is the previous name. The name must be
     * non-null, and an empty one is ignored. The first non-empty name merges the unnamed startup
     * map into it. After that, the outgoing map is registered and saved under the old name before
     * switchCache replaces currentCache. Doing it the other way round would save the new map under
     * the old name.
     */
    public final void setCurrentFile(String currentFilename) {
        if (currentFilename.length() > 0) {
            if (currentCache != null) {
                if (currentFilename.equals(this.currentFilename))
                    return;
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    switchCache(currentFilename, true);
                    return;
                }
                // Push changes to previous cache into cache and save it under previous name
                registerCache(this.currentFilename, currentCache);
                saveCache(this.currentFilename);
            }
            // Also reached when currentCache is null, for example after onDestroy; nothing is
            // saved in that case.
            switchCache(currentFilename, false);
        }
    }

    /**
     * Loads another cache file so that the loader receiver can fold it into the current map and
     * delete it. Names flagged by markNotFound are skipped, and so is the current file, which
     * would otherwise be deleted.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean isBlocked = false;
            if (filename.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    isBlocked = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!isBlocked && !filename.equals(this.currentFilename)) {
                final Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
                loadCacheIntent.putExtra("com.dorretec.dancemonkey.extra.FILENAME", filename);
                // Tells the loader receiver to take the merge-and-delete path instead of replacing
                // the current map.
                loadCacheIntent.putExtra("com.dorretec.dancemonkey.extra.MERGE_AND_DELETE", true);
                startService(loadCacheIntent);
            }
        }
    }

    public final String getItemPath(String key) {
        return (currentCache != null) ? currentCache.getItemPath(key) : "";
    }

    public final CacheItem getItem(String key) {
        return (currentCache != null) ? currentCache.getItem(key) : CacheItem.empty();
    }

    public final String getFilePath(String key) {
        return (currentCache != null) ? currentCache.getFilePath(key) : "";
    }

    public final boolean isReady(String key) {
        return (currentCache != null) && currentCache.isDownloaded(key);
    }

    public final boolean hasItem(String key) {
        return (currentCache != null) && currentCache.contains(key);
    }

    public final String getCacheDirectory() {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    private boolean hasUnsavedChanges() {
        // lastSaveTime is set only when the saver confirms SAVED, not when the save starts.
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(this.currentFilename, this.currentCache);
        }
    }

	// Builds the download notification once and reuses it
	private NotificationCompat.Builder getNotificationBuilder() {
		// The builder is shared. Content text and progress set for one build carry into later
		// builds until overwritten, which is why download() resets the text to empty.
		if (notificationBuilder == null) {
			// Construct the Notification object:
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")

					.setContentTitle(this.getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

    /**
     * Returns true when the key is already queued, when it is already cached with its file still
     * on disk, or when a download was started. Returns false for no cache, an empty key or no
     * network. The foreground notification is raised only when a download is started.
     */
    public final boolean download(String key, boolean overwrite, boolean openWhenDownloaded, PendingIntent pendingIntent) {
		// Do not request duplicate downloads
        if (isQueued(key))
            return true;

		if (currentCache == null || key == null || key.length() <= 0)
			return false;
		// Without overwrite, a cached entry is reused only while its file still exists. A missing
		// file falls through to a fresh download.
		if (!overwrite) {
			if (currentCache.isDownloaded(key)) {
				String filePath = currentCache.getFilePath(key);
				File file = new File(filePath);
				if (file.exists()) {
					// Resets the entry to READY and reports ALREADY_IN_CACHE instead of
					// DOWNLOADED, so listeners can tell no transfer took place.
					currentCache.setStatus(key, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(key, filePath);
					return true;
				}
			}
		}
		if (NetworkUtils.isAvailable()) {
			// Start foreground notification, so that the service doesn't die itself
			showForegroundNotification(getNotificationBuilder().setContentText("").build());
			// Indicate that the file download is getting queued before it actually starts
			currentCache.setStatus(key, CacheItem.CacheStatus.QUEUED);

			// Create target directory if it doesn't exist
			File dir = new File(currentCache.getDirectory());
        	dir.mkdirs();

			// Generate a filename for the download and store it in the cache
			String filename = currentCache.generateFilename(key);
			// The TO_PATH below is read back from the cache after this call, so it reflects the
			// name just generated.
			currentCache.setFilename(key, filename);
			final Intent downloadFileIntent = new Intent(this, FileDownloader.class);
			downloadFileIntent.putExtra("com.dorretec.dancemonkey.extra.FROM_URI", key);
			downloadFileIntent.putExtra("com.dorretec.dancemonkey.extra.TO_PATH", currentCache.getFilePath(key));
			downloadFileIntent.putExtra("com.dorretec.dancemonkey.extra.ACCEPT_HEADER", "audio/*");
			downloadFileIntent.putExtra("com.dorretec.dancemonkey.extra.AUTOPLAY", openWhenDownloaded);
            // Tags the download with the cache name current at request time. The downloader
            // receiver compares it with currentFilename to decide whether a result belongs to the
            // current map after a switch.
            downloadFileIntent.putExtra("com.dorretec.dancemonkey.extra.AUDIO_CACHE_FILENAME", currentFilename);
			downloadFileIntent.putExtra("com.dorretec.dancemonkey.extra.TIMESTAMP", System.currentTimeMillis());
			if (pendingIntent != null)
				downloadFileIntent.putExtra("com.dorretec.dancemonkey.extra.AUTOPLAY_INTENT", pendingIntent);
			downloadFileIntent.putExtra("com.dorretec.dancemonkey.extra.OVERWRITE", false);
			final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			downloadFileIntent.putStringArrayListExtra("com.dorretec.dancemonkey.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

			startService(downloadFileIntent);
			// Added after startService. The downloader's broadcasts arrive later on the main
			// thread, so the key is already pending when they are handled.
			addPendingDownload(key);
		}
		else
			return false;
        return true;
    }

    private void addPendingDownload(String key) {
		// If there's no set of pending downloads, make one
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		// ArraySet ignores a key that is already present.
		pendingDownloads.add(key);
    }

	// Public interface methods
    //      Media file methods
    public final boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * Deletion happens in the background. The outcome is reported as DELETED or as an ERROR
     * broadcast. Returns true whenever the entry was marked downloaded, even when its path is
     * empty and nothing is deleted. Returns false when no network is available.
     */
    public final boolean deleteCachedFile(final String key) {
		if (currentCache == null || key == null || key.length() <= 0)
			return false;
		if (!NetworkUtils.isAvailable())
			return false;
		if (currentCache.isDownloaded(key)) {
			final String path = currentCache.getFilePath(key);
			// Delete file in a separate general task
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					new AsyncFileDeleter(
							// On post execute, get result,
							new AsyncFileDeleter.FileDeleteCallback() {
								@Override
								public void onComplete(boolean result) {
									if (result) {
										currentCache.setDownloaded(key, false);
										// The entry stays in the cache as not downloaded and
										// READY, so it can be downloaded again.
										currentCache.setStatus(key, CacheItem.CacheStatus.READY);
										AudioCacheService.this.broadcastDeleted(key, path);
									}
									else {
										AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
									}
								}
							}
					).execute(path);
				} else {
					// The file is already gone, so the entry is reset at once and no DELETED
					// broadcast is sent.
					currentCache.setDownloaded(key, false);
					currentCache.setStatus(key, CacheItem.CacheStatus.READY);
				}
			}
			return true;
		}
        return false;
    }

	@Override
    public final void cancelDownload(String key) {
		if (currentCache != null && key != null && key.length() > 0) {
			CacheItem.CacheStatus cacheStatus = currentCache.getStatus(key);
			if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
				// Only QUEUED or DOWNLOADING items are cancelled. The status change and counter
				// update happen later, when the downloader broadcasts CANCELLED.
				final Intent cancel = new Intent("com.dorretec.dancemonkey.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				cancel.putExtra("com.dorretec.dancemonkey.extra.FROM_URI", key);
				cancel.putExtra("com.dorretec.dancemonkey.extra.TIMESTAMP", System.currentTimeMillis());
				cancel.putExtra("com.dorretec.dancemonkey.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancel);
			}
		}
	}

	// Local broadcast receivers ------------------------------------------------------
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
			super();
		}

		/**
		 * Only broadcasts for the save in flight (savingFilename) are handled; those for other
		 * names are ignored. All three outcomes clear savingFilename and start any pending load.
		 * Only SAVED advances lastSaveTime, so a cancelled or failed save leaves the changes
		 * marked unsaved.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dorretec.dancemonkey.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.dorretec.dancemonkey.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					// Mark this cache as having been saved after the last change
					AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dorretec.dancemonkey.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dorretec.dancemonkey.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					// Cleared after the SAVED broadcast, so another save of the same name can be
					// requested from here on.
					AudioCacheService.this.savingFilename = "";
					// Switch to pending file if one was set to be loaded after this save
					if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
						AudioCacheService.this.startLoading(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
			else if ("com.dorretec.dancemonkey.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.dorretec.dancemonkey.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.savingFilename = "";
					// Switch to pending file if one was set to be loaded after this save
					if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
						AudioCacheService.this.startLoading(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
			else if ("com.dorretec.dancemonkey.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.dorretec.dancemonkey.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFilename = "";
					// Switch to pending file if one was set to be loaded after this save
					if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
						AudioCacheService.this.startLoading(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
		}
	}
	/**
	 * Handles loader results. A normal LOADED is applied only when it is for the current file, so
	 * a load for a file that has since been switched away from does not replace the current map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dorretec.dancemonkey.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// Record loaded event.
				// We don't know which cache to associate it with unless a filename is also passed.
				String filename = intent.getStringExtra("com.dorretec.dancemonkey.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Merge-and-delete path, started by mergeAndDelete: the loaded map absorbs the
					// current one, becomes current under the current name, and its own file is
					// deleted.
					boolean isMergeAndDelete = intent.getBooleanExtra("com.dorretec.dancemonkey.extra.MERGE_AND_DELETE", false);
					if (isMergeAndDelete) {
						boolean deleteFile = false;
						if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
							// Nothing happens unless a map is registered under the loaded name.
							// deleteFile stays false, and neither LOADED nor a change is recorded.
							AudioCacheMap cache = getCache(filename);
							if (cache != null) {
								// Replace current cache
								cache.deleteListener = deleteListener;
								cache.statusListener = statusListener;
								// Merging goes into the loaded map, so entries from the current
								// map are added to it and it then replaces currentCache.
								if (cache != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null)
									cache.merge(AudioCacheService.this.currentCache);
								AudioCacheService.this.currentCache = cache;
								// Re-registers under the current name, so
								// getCache(currentFilename) and later saves use the merged map.
								registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.currentCache);
								// The cache file sits in the app's private files directory under
								// its bare name. The result of the delete is ignored.
								File file = getFileStreamPath(filename);
								String filePath = file.getAbsolutePath();
								if (file.exists()) {
									new AsyncFileDeleter(
											new AsyncFileDeleter.FileDeleteCallback() {
												@Override
												public void onComplete(boolean result) {
													// No action
												}
											}
									).execute(filePath);
								}
								// Mark the file so that it isn't merged again
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cachesByName != null)
									cachesByName.remove(filename);

								// Set only after the old name is flagged and dropped from the
								// registry, so it will not be merged a second time.
								deleteFile = true;
							}
						}
						if (deleteFile) {
							// The merged map exists only in memory until the next save under the
							// current name.
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis(); // Mark cache as having changed
							AudioCacheService.this.broadcastLoaded(filename);
						}
					}
					else if (filename.equals(AudioCacheService.this.currentFilename)) {
						// Replace current cache
						AudioCacheService.this.switchCache(filename, true);
						if (filename.equals(AudioCacheService.this.pendingFilename))
							AudioCacheService.this.pendingFilename = "";
						// Notify UI that it can begin rendering (loaded with existing data)
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis(); // Mark cache as having changed
						AudioCacheService.this.broadcastLoaded(filename);
						// Cleared only on this branch. A merge-and-delete load never sets
						// loadingFilename.
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
			else if ("com.dorretec.dancemonkey.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.dorretec.dancemonkey.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.loadingFilename = "";
				}
			}
			else if ("com.dorretec.dancemonkey.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.dorretec.dancemonkey.extra.FILENAME");
				boolean isMergeAndDelete = intent.getBooleanExtra("com.dorretec.dancemonkey.extra.MERGE_AND_DELETE", false);
				// A missing file during merge-and-delete is flagged rather than reported, so
				// mergeAndDelete will not try it again.
				if (isMergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFilename = "";
				}
			}
			else if ("com.dorretec.dancemonkey.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.dorretec.dancemonkey.extra.FILENAME");
				boolean isMergeAndDelete = intent.getBooleanExtra("com.dorretec.dancemonkey.extra.MERGE_AND_DELETE", false);
				// Errors during merge-and-delete are not reported and not flagged, so a later
				// mergeAndDelete call tries the file again.
				if (!isMergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which records downloads in caches that are not
	 * current. Autoplay is sent for every SAVED result. The counter and pending set change only
	 * for keys this service is tracking.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dorretec.dancemonkey.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.dorretec.dancemonkey.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					String path = intent.getStringExtra("com.dorretec.dancemonkey.extra.PATH");
					// If AutoPlay was specified for this download, send the intent
					boolean autoplay = intent.getBooleanExtra("com.dorretec.dancemonkey.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.dorretec.dancemonkey.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ignored) {}
						}
					}
					if (isQueued(key)) {
						// Only do this for stuff this service initiated
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							// If no more downloads are pending, release the set
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);

						// Each tracked download is counted down once, by whichever terminal
						// broadcast arrives first. After that the key is no longer queued, so
						// later broadcasts for it do not count it again.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							// Get rid of notification
							stopForeground(true);
						}
					} else {
						// Not initiated by this service, but still broadcast it
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.dorretec.dancemonkey.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.dorretec.dancemonkey.extra.KEY");
				if ((key != null) && (key.length() > 0)
						&& isQueued(key)) {
					// Only do this for stuff this service initiated
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						// If no more downloads are pending, release the set
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCacheIfChanged();
						// Get rid of notification
						stopForeground(true);
					}
				}
			}
			else if ("com.dorretec.dancemonkey.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.dorretec.dancemonkey.extra.KEY");
				// Only for downloads this service initiated
				if ((key != null) && (key.length() > 0)
						&& isQueued(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						// If no more downloads are pending, release the set
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCacheIfChanged();
						// Get rid of notification
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. A broadcast is applied to the current map when its
	 * AUDIO_CACHE_FILENAME matches currentFilename, or when the key is already in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String filename = intent.getStringExtra("com.dorretec.dancemonkey.extra.AUDIO_CACHE_FILENAME");
			// False when the extra is missing. Downloads requested for an earlier cache name are
			// then handled only if their key is in the current map.
			boolean isCurrent = (filename != null && filename.equals(AudioCacheService.this.currentFilename));
			if ("com.dorretec.dancemonkey.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.dorretec.dancemonkey.extra.FROM_URI");
				if (key != null && key.length() > 0)
					// Respond only to downloads on the current file or pending on the current cache
					if (isCurrent || AudioCacheService.this.currentCache.contains(key)) {
						String path = intent.getStringExtra("com.dorretec.dancemonkey.extra.TO_PATH");
						// Tracking the key here lets later CANCELLED or ERROR broadcasts be
						// recognised, even for downloads this service did not request.
						AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
						// Add pending downloads, so that if an error occurs, it can be recognized
						addPendingDownload(key);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dorretec.dancemonkey.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.dorretec.dancemonkey.extra.FROM_URI", key);
						broadcastIntent.putExtra("com.dorretec.dancemonkey.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
			} else if ("com.dorretec.dancemonkey.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.dorretec.dancemonkey.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// Respond only to downloads on the current file or pending on the current cache
					if (isCurrent || currentCache.contains(key)) {
						String path = intent.getStringExtra("com.dorretec.dancemonkey.extra.TO_PATH");
						currentCache.setDownloaded(key, true);
						currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
						// If AutoPlay was specified for this download, send the intent
						if (intent.getBooleanExtra("com.dorretec.dancemonkey.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.dorretec.dancemonkey.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ignored) {}
							}
						}
						// Decrement active downloads when the download corresponds with one tracked in the current or pending queue
						boolean decrementProgress = (isCurrent || isQueued(key));
						// The key is removed whether or not it counts toward activeDownloads.
						// decrementProgress has already captured whether it was queued.
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							// If no more downloads are pending, release the set
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// Send notification to UI so it can update
						broadcastDownloaded(key, path);
						// Clean up
						if (decrementProgress) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								// Get rid of notification
								stopForeground(true);
							}
						}
					}
					// Let the updater service record the download in its own cache
					if (!isCurrent) {
						// Runs even when the current map was also updated above, as long as the
						// download was tagged with another cache name. That cache file then
						// records it through AudioCacheUpdater.
						String path = intent.getStringExtra("com.dorretec.dancemonkey.extra.TO_PATH");
						if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
							final Intent updateCacheIntent = new Intent("com.dorretec.dancemonkey.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateCacheIntent.putExtras(intent.getExtras());
							}
							updateCacheIntent.putExtra("com.dorretec.dancemonkey.extra.AUDIO_CACHE_FILENAME", filename);
							updateCacheIntent.putExtra("com.dorretec.dancemonkey.extra.KEY", key);
							updateCacheIntent.putExtra("com.dorretec.dancemonkey.extra.PATH", path);
					        // All extras from the downloader, including autoplay, are copied. The
					        // updater's SAVED broadcast therefore carries them back to this
					        // service.
					        ContextCompat.startForegroundService(AudioCacheService.this, updateCacheIntent);
						}
					}
				}
			} else if ("com.dorretec.dancemonkey.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.dorretec.dancemonkey.extra.FROM_URI");
				if (key != null && key.length() > 0)
					// Respond only to downloads on the current file or pending on the current cache
					if (isCurrent || AudioCacheService.this.currentCache.contains(key)) {
						long bytesReceived = intent.getLongExtra("com.dorretec.dancemonkey.extra.PROGRESS_BYTES", 0);
						long bytesTotal = intent.getLongExtra("com.dorretec.dancemonkey.extra.TOTAL_BYTES", 0);
						String fileName = getFileName(intent.getStringExtra("com.dorretec.dancemonkey.extra.TO_PATH"));
						// The long byte counts are cast to int, so sizes above 2,147,483,647 bytes
						// wrap. A total of 0 gives a progress bar with a maximum of 0.
						Notification notification =
								getNotificationBuilder()
										// Message should be filename
										.setContentText(fileName)
										.setProgress((int) bytesTotal, (int) bytesReceived, false)
										.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
			} else if ("com.dorretec.dancemonkey.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.dorretec.dancemonkey.extra.FROM_URI");
				if (key != null && key.length() > 0)
					if (isCurrent || AudioCacheService.this.currentCache.contains(key)) {
						// CANCELLED is only a status here. The entry stays in the map.
						AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
						// If this download was initiated by this service, remove it from the pending list
						if (isCurrent || isQueued(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								// If no more downloads are pending, release the set
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								// Get rid of notification
								stopForeground(true);
							}
						}
					}
			} else if ("com.dorretec.dancemonkey.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.dorretec.dancemonkey.extra.FROM_URI");
				if (key != null && key.length() > 0)
					if (isCurrent || AudioCacheService.this.currentCache.contains(key)) {
						AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheStatus.ERROR);
						String errorMessage = intent.getStringExtra("com.dorretec.dancemonkey.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dorretec.dancemonkey.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.dorretec.dancemonkey.extra.ERROR_MESSAGE", errorMessage);
							broadcastIntent.putExtra("com.dorretec.dancemonkey.extra.FILE", key);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						else
							AudioCacheService.this.broadcastError();
						// If this download was initiated by this service, remove it from the pending list
						if (isCurrent || isQueued(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								// If no more downloads are pending, release the set
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								// Get rid of notification
								stopForeground(true);
							}
						}
					}
			}
		}
	}

	// Internal methods ---------------------------------------------------------------
	// Returns the part of the path after the last '/' or '\'
	private static String getFileName(String path) {
		// Example: "music/songs/a.mp3" gives "a.mp3", and "dir\b.ogg" gives "b.ogg". A backslash
		// is looked for only when there is no '/'. A path ending in a separator gives "".
		if (path == null)
			return "";
		int posn = path.lastIndexOf('/');
		if (posn < 0)
			posn = path.lastIndexOf('\\');
		if (posn >= 0)
			return path.substring(posn + 1);
		return path;
	}

    // Service ====================
	LocalBroadcastManager localBroadcastManager;

    // IBinder ------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that refers to this service.
        return new LocalBinder<>(this);
    }

    // Service ------------------------------------------------------------------------
    @Override
    public void onCreate() {
        // localBroadcastManager must be set before any receiver is registered or any status change
        // is broadcast. Every broadcast method uses it.
        super.onCreate();

        //      Local broadcast manager ------------------------------------------------------------------
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification manager ------------------------------------
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channel (required for Android 8.0 and up) --------------------------- (BEGIN)
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// The channel id must match the one used by getNotificationBuilder. Low importance
			// keeps download progress silent. Creating an existing channel again does not change
			// its settings.
			NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Notification channel (required for Android 8.0 and up) ------------------------------------------ (END)

		// Listeners and receivers ------------------------------------------------------------------
		// If no cache has been initialized, make one
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		// The field initializer already created a map, so this line mostly attaches the status
		// listener that the initializer could not.
		currentCache.statusListener = statusListener;

		// if the download receiver has not been created, create it
		if (downloaderReceiver == null) {
			// Create a downloaderReceiver that handles FileDownloader broadcasts
			final IntentFilter mStatusIntentFilter = new IntentFilter("com.dorretec.dancemonkey.FileDownloader.broadcast.DOWNLOADED");
			mStatusIntentFilter.addAction("com.dorretec.dancemonkey.FileDownloader.broadcast.DOWNLOADING");
			mStatusIntentFilter.addAction("com.dorretec.dancemonkey.FileDownloader.broadcast.PROGRESS");
			mStatusIntentFilter.addAction("com.dorretec.dancemonkey.FileDownloader.broadcast.CANCELLED");
			mStatusIntentFilter.addAction("com.dorretec.dancemonkey.FileDownloader.broadcast.ERROR");
			// Sets the filter's category to DEFAULT
			mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Each receiver is created and registered only once per instance. A second
			// registration would deliver every broadcast twice.
			downloaderReceiver = new FileDownloaderReceiver();
			// Registers the receiver and its intent filters
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, mStatusIntentFilter);
		}

		// if the saver receiver has not been created, create it
		if (saverReceiver == null) {
			// Create a saverReceiver that only handles AudioCacheSaver broadcasts.
			final IntentFilter mStatusIntentFilter = new IntentFilter("com.dorretec.dancemonkey.AudioCacheSaver.broadcast.SAVED");
			mStatusIntentFilter.addAction("com.dorretec.dancemonkey.AudioCacheSaver.broadcast.CANCELLED");
			mStatusIntentFilter.addAction("com.dorretec.dancemonkey.AudioCacheSaver.broadcast.ERROR");
			// Sets the filter's category to DEFAULT
			mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			// Registers the receiver and its intent filters
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, mStatusIntentFilter);
				// Save and load guards start empty, so no request is dropped as a duplicate.
				savingFilename = "";
			}
		}

		// if the loader receiver has not been created, create it
		if (loaderReceiver == null) {
			// Create a loaderReceiver that only handles AudioCacheLoader broadcasts.
			final IntentFilter mStatusIntentFilter = new IntentFilter("com.dorretec.dancemonkey.AudioCacheLoader.broadcast.LOADED");
			mStatusIntentFilter.addAction("com.dorretec.dancemonkey.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			mStatusIntentFilter.addAction("com.dorretec.dancemonkey.AudioCacheLoader.broadcast.CANCELLED");
			mStatusIntentFilter.addAction("com.dorretec.dancemonkey.AudioCacheLoader.broadcast.ERROR");
			// Sets the filter's category to DEFAULT
			mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			// Registers the receiver and its intent filters
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, mStatusIntentFilter);
				loadingFilename = "";
			}
		}

		// if the updater has not been created, create it
		if (updaterReceiver == null) {
			// Create an updaterReceiver that only handles AudioCacheUpdater broadcasts.
			final IntentFilter mStatusIntentFilter = new IntentFilter("com.dorretec.dancemonkey.AudioCacheUpdater.broadcast.SAVED");
			mStatusIntentFilter.addAction("com.dorretec.dancemonkey.AudioCacheUpdater.broadcast.CANCELLED");
			mStatusIntentFilter.addAction("com.dorretec.dancemonkey.AudioCacheUpdater.broadcast.ERROR");
			// Sets the filter's category to DEFAULT
			mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			// Registers the receiver and its intent filters
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, mStatusIntentFilter);
		}
    }

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	// Returns START_NOT_STICKY so the system does not recreate this service with a null intent
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start intent must carry an action. The actions are compared with equals on it
        // directly.
        final String action = intent.getAction();
		if (action.equals("com.dorretec.dancemonkey.AudioCache.action.START")) {
			// Nothing to do beyond starting this service
		} else if (action.equals("com.dorretec.dancemonkey.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dorretec.dancemonkey.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
			// With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
			// confirmed save. An empty filename falls back to the current one. If both are empty,
			// startSaving does nothing.
			if (!intent.getBooleanExtra("com.dorretec.dancemonkey.extra.ONLY_IF_CHANGED", false) || AudioCacheService.this.hasUnsavedChanges())
            	saveCache(filename);
		} else if (action.equals("com.dorretec.dancemonkey.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.dorretec.dancemonkey.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
            startLoading(filename);
        } else if (action.equals("com.dorretec.dancemonkey.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.dorretec.dancemonkey.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.dorretec.dancemonkey.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.dorretec.dancemonkey.extra.OVERWRITE",false);
			boolean autoplay = intent.getBooleanExtra("com.dorretec.dancemonkey.extra.AUTOPLAY",false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.dorretec.dancemonkey.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.dorretec.dancemonkey.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.dorretec.dancemonkey.extra.FROM_URI");
        	deleteCachedFile(fromUri);
		}
		return START_NOT_STICKY;
    }

	// Service ------------------------------------------------------------------------
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
	public void onDestroy() {
        // Deregister all receivers
		if (downloaderReceiver != null) {
			// Receivers are removed first, so no broadcast can reach a half-torn-down service.
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Save cache before the service goes away
		saveCacheIfChanged();
		// Remove all listeners
		if (currentCache != null) {
			// saveCacheIfChanged has just registered the map under its name, so the registry still
			// holds it after currentCache is cleared. The saver's result is no longer received
			// here.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}
}
