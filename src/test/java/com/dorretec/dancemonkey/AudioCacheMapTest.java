/*
 * Checks AudioCacheMap directly: least-recently-used eviction with its delete callback, merging
 * another map, and how file names and item paths depend on download state.
 */
package com.dorretec.dancemonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of the cache map that AudioCacheService rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	@Test
	public void leastRecentlyUsedEntryIsDroppedAndItsFileDeleted() throws Exception {
		final List<String> deleted = new ArrayList<>();
		// Capacity two: touching old after newer makes newer the eldest, so newest evicts newer,
		// leaving old and newest, and last then evicts old, leaving newest and last.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
		String filename = map.generateFilename("http://example.org/old.mp3");
		File file = new File(map.getDirectory(), filename);
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		map.setFilename("old", filename);
		map.setDownloaded("old", true);
		map.setStatus("newer", CacheItem.CacheStatus.READY);
		map.getItem("old");
		map.setStatus("newest", CacheItem.CacheStatus.READY);
		assertFalse(map.contains("newer"));
		map.setStatus("last", CacheItem.CacheStatus.READY);
		assertFalse(map.contains("old"));
		// The callback may come later, so the test waits for it before checking that the file is
		// gone.
		Services.await(() -> !deleted.isEmpty());
		assertEquals("old " + file.getPath() + " true", deleted.get(0));
		assertFalse(file.exists());
	}

	@Test
	public void mergeReplacesTheSameKeysAndKeepsTheRest() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setSize("both", 1);
		map.setSize("mine", 1);
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setSize("both", 2);
		other.setSize("theirs", 2);
		// Keys in both maps take the other map's value (both becomes 2); keys only in this map
		// stay; keys only in other are added.
		map.merge(other);
		assertEquals(2, map.getItem("both").size);
		assertEquals(1, map.getItem("mine").size);
		assertTrue(map.contains("theirs"));
	}

	@Test
	public void pathsAndFileNamesFollowTheItem() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		String key = "http://example.org/music/song.mp3?x=1";
		assertEquals(key, map.getItemPath(key));
		String filename = map.generateFilename(key);
		// The name is the URL's last path segment without its query string.
		assertEquals("song.mp3", filename);
		map.setFilename(key, filename);
		// Once song.mp3 is taken, another URL ending in song.mp3 must get a different name.
		assertNotEquals(filename, map.generateFilename("http://example.org/other/song.mp3"));
		map.setDownloaded(key, true);
		assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), map.getItemPath(key));
	}
}
