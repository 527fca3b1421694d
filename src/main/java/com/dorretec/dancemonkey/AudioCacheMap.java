/*
 * Keeps one CacheItem per URI in an access-ordered LinkedHashMap whose size limit starts
 * asynchronous file deletion through AsyncFileDeleter. Queries and setters lock on the map
 * instance, and setters create an item for any unknown key, which can push out the least recently
 * used one. Status changes and file deletions are reported through the two public listener fields,
 * which callers may set at any time. save and load turn the whole map into a JSON array and back,
 * in access order.
 */
package com.dorretec.dancemonkey;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio files, keyed by their remote URI, least recently used first. Past its size the
 * least recently used entry is dropped and its downloaded file deleted. Saved to and read from the
 * app's private files as JSON.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	/**
	 * Its size limit is zero, so removeEldestEntry drops each entry right after it is put and the
	 * shared instance stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * The constructor does not set it and load leaves it null, so a loaded map reports no status
	 * changes until a caller assigns one.
	 */
	public AudioCacheController.StatusListener statusListener;
	public DeleteListener deleteListener;

	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The third argument true makes iteration follow access order: get and put move a key to
		// the end, containsKey does not. Example with maxEntries 2: put a, put b, get a, put c
		// evicts b.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// LinkedHashMap calls this after each put, including each entry of putAll;
				// returning true removes eldest after evict has started deleting its file.
				if (size() <= maxEntries)
					return false;
				evict(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void evict(final String key, CacheItem item) {
		// Items never downloaded, or without a file name, have no file to delete, but the entry
		// still leaves the map.
		if (!item.downloaded || item.filename.length() == 0)
			return;
		final String path = new File(getDirectory(), item.filename).getPath();
		new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback() {
			@Override
			public void onComplete(boolean result) {
				// deleteListener is read when the deletion finishes, not when it starts, so a
				// listener assigned in between still hears of it.
				if (deleteListener != null)
					deleteListener.onFileDeleted(key, path, result);
			}
		}).execute(path);
	}

	// Queries --------------------------------------------------------------------------
	public synchronized boolean contains(String key) {
		// containsKey does not change the access order, so checking a key does not protect it from
		// eviction.
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown key gets a fresh default item that is not stored, so reading never adds keys;
		// for a known key, get counts as an access and moves it to the most recent end.
		return (item != null) ? item : CacheItem.empty();
	}

	public CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	public boolean isDownloaded(String key) {
		return getItem(key).downloaded;
	}

	public String getFilePath(String key) {
		String filename = getItem(key).filename;
		// An empty file name means there is no local file, and this returns an empty string rather
		// than the bare directory path.
		return (filename.length() > 0) ? new File(getDirectory(), filename).getPath() : "";
	}

	/**
	 * The local file when the item is downloaded, else the key (its remote URI) itself.
	 */
	public String getItemPath(String key) {
		return isDownloaded(key) ? getFilePath(key) : key;
	}

	/**
	 * The one folder for downloaded audio, in the shared Music directory.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
	}

	/**
	 * A file name from the URI's last path segment that no file in the cache folder and no other
	 * item uses yet: "a.mp3", then "a-1.mp3", "a-2.mp3"...
	 */
	public synchronized String generateFilename(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null || name.length() == 0)
			name = "audio";
		// dot > 0 keeps a leading dot in the base: .hidden has no extension and becomes .hidden-1,
		// while a.b.mp3 splits into a.b and .mp3.
		int dot = name.lastIndexOf('.');
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";
		String filename = name;
		// Nothing is reserved here; a name counts as used by an item only once setFilename stores
		// it.
		for (int i = 1; new File(getDirectory(), filename).exists() || isFilenameUsed(filename); i++)
			filename = base + "-" + i + extension;
		return filename;
	}

	private boolean isFilenameUsed(String filename) {
		// Linear scan over every item, run under the lock that generateFilename holds.
		for (CacheItem item : items.values()) {
			if (filename.equals(item.filename))
				return true;
		}
		return false;
	}

	// Setters: an unknown key gets a new item -------------------------------------------
	private CacheItem obtain(String key) {
		// get counts as an access here too, so every setter moves its key to the most recent end,
		// and a new put can evict the least recent item.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized void setFilename(String key, String filename) {
		obtain(key).filename = filename;
	}

	public synchronized void setSize(String key, int size) {
		obtain(key).size = size;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		obtain(key).downloaded = downloaded;
	}

	public void setProgress(String key, int progress, CacheItem.CacheStatus status) {
		synchronized (this) {
			obtain(key).progress = progress;
		}
		// Progress and status are set in two separate locked steps, so a reader in between can see
		// the new progress with the old status.
		setStatus(key, status);
	}

	/**
	 * A change of status (a new item counts as one) is reported to the statusListener.
	 */
	public void setStatus(String key, CacheItem.CacheStatus status) {
		boolean changed;
		synchronized (this) {
			// isNew must be read before obtain, which inserts the key.
			boolean isNew = !items.containsKey(key);
			CacheItem item = obtain(key);
			changed = isNew || item.status != status;
			item.status = status;
		}
		// The listener is called after the lock is released, so its code does not hold this map's
		// monitor while it runs.
		if (changed && statusListener != null)
			statusListener.onStatusChanged(key, status);
	}

	/**
	 * Puts the other map's entries into this one, replacing those with the same keys.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> otherItems;
		synchronized (other) {
			// The copy is taken under the other map's lock and merged under this one's, so the two
			// monitors are never held together. The CacheItem objects are not copied, so after the
			// merge both maps share them.
			otherItems = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			// putAll goes through put for each entry, so the size limit applies and can evict
			// entries, including ones just merged.
			items.putAll(otherItems);
		}
	}

	// Saving and reading -----------------------------------------------------------------
	/**
	 * Writes the map to the app's private file of that name.
	 */
	public void save(Context context, String filename) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		// The JSON is built under the lock and the slower file write happens after it. Entries go
		// out in access order, so load rebuilds the same recency order.
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject()
						.put("key", entry.getKey())
						.put("filename", item.filename)
						.put("size", item.size)
						.put("progress", item.progress)
						.put("status", item.status.name())
						.put("downloaded", item.downloaded));
			}
		}
		// MODE_PRIVATE replaces any earlier content of the file.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Reads the app's private file of that name into a new map with no listeners; a missing file
	 * throws FileNotFoundException.
	 */
	public static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(filename)) {
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream; with a non-empty buffer it does not return
			// 0 before that.
			for (int n; (n = in.read(buffer)) > 0; )
				bytes.write(buffer, 0, n);
		}
		JSONArray array = new JSONArray(bytes.toString("UTF-8"));
		// Entries beyond getDefaultCacheSize evict the earliest ones during the load itself, and
		// with no deleteListener their file deletions go unreported.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.filename = object.getString("filename");
			item.size = object.getInt("size");
			item.progress = object.getInt("progress");
			// An unknown status name throws IllegalArgumentException, which AudioCacheLoader
			// catches as ERROR.
			item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
			item.downloaded = object.getBoolean("downloaded");
			// items is written directly, so no status listener fires while loading.
			cache.items.put(object.getString("key"), item);
		}
		return cache;
	}
}
