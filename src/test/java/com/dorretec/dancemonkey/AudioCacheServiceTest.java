/*
 * Drives AudioCacheService partly through startService intents built from the ACTION prefix and
 * partly through direct calls on the started service. It watches the SAVED, LOADED and ERROR
 * broadcasts to see which file each step touched. Every test starts a fresh service and destroys
 * all services afterwards.
 */
package com.dorretec.dancemonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Saving, loading, switching and merging cache files, through AudioCacheService's intents and binder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefixes that an action or broadcast name is appended to, e.g. ACTION + "SAVE_CACHE".
	 */
	private static final String ACTION = "com.dorretec.dancemonkey.AudioCache.action.";
	private static final String BROADCAST = "com.dorretec.dancemonkey.AudioCache.broadcast.";
	private static final String FILENAME = "com.dorretec.dancemonkey.extra.FILENAME";
	private static final String KEY = "http://example.org/music/a.mp3";

	private final Application context = RuntimeEnvironment.getApplication();
	private Broadcasts broadcasts;
	private AudioCacheService service;

	@Before
	public void setUp() {
		broadcasts = Broadcasts.listen(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
		service = Services.startAudioCache();
	}

	@After
	public void tearDown() {
		Services.destroyAll();
	}

	/**
	 * Sends the action as a startService intent carrying the file name, then calls Services.runAll
	 * before the caller asserts on broadcasts.
	 */
	private void run(String action, String filename) {
		context.startService(new Intent(ACTION + action, null, context, AudioCacheService.class).putExtra(FILENAME, filename));
		Services.runAll();
	}

	@Test
	public void savedCacheFileIsLoadedByTheNextService() {
		service.setCurrentFile("saved-cache");
		Services.runAll();
		// The size is set after the file is named, so saving must write it into saved-cache.
		service.setItemSize(KEY, 42);
		run("SAVE_CACHE", "");
		assertEquals("saved-cache", broadcasts.last("SAVED").getStringExtra(FILENAME));
		run("LOAD_CACHE", "");
		assertEquals("saved-cache", broadcasts.last("LOADED").getStringExtra(FILENAME));

		// A new process: nothing registered, the map comes from the file
		Services.destroyAll();
		AudioCacheService.registerCache("saved-cache", null);
		// A fresh service instance, so an entry it finds under KEY must come from the saved file.
		AudioCacheService next = Services.startAudioCache();
		// Recorded before the cache is named: kept beside what the file holds
		next.setItemSize(KEY + "?early", 5);
		next.setCurrentFile("saved-cache");
		Services.runAll();
		assertEquals(42, next.getItem(KEY).size);
		assertEquals(5, next.getItem(KEY + "?early").size);
	}

	@Test
	public void switchingFilesSavesTheOutgoingCache() throws Exception {
		service.setCurrentFile("first-cache");
		Services.runAll();
		service.setItemStatus(KEY, CacheItem.CacheStatus.READY);
		service.setCurrentFile("second-cache");
		Services.runAll();
		assertEquals("first-cache", broadcasts.last("SAVED").getStringExtra(FILENAME));
		// Loading the file directly confirms the entry was written to first-cache, not merely
		// broadcast as saved.
		assertTrue(AudioCacheMap.load(context, "first-cache").contains(KEY));
		assertFalse(service.hasItem(KEY));
		service.setCurrentFile("first-cache");
		// Checked without Services.runAll, so the entry must be visible as soon as the switch back
		// returns.
		assertTrue(service.hasItem(KEY));
	}

	@Test
	public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentOne() {
		service.setCurrentFile("merged-cache");
		Services.runAll();
		service.setItemSize(KEY, 7);
		service.setCurrentFile("main-cache");
		Services.runAll();
		service.mergeAndDelete("merged-cache");
		Services.runAll();
		assertEquals("merged-cache", broadcasts.last("LOADED").getStringExtra(FILENAME));
		// The merged entry's size of 7 now appears in main-cache's map.
		assertEquals(7, service.getItem(KEY).size);
		// Deletion of the merged file is awaited rather than expected right after runAll.
		Services.await(() -> !context.getFileStreamPath("merged-cache").exists());
		// Flagged once merged, so it is not loaded again
		service.mergeAndDelete("merged-cache");
		assertNull(Services.nextStarted());
	}

	@Test
	public void missingCacheFileIsReportedAndLeavesAnEmptyCache() {
		service.setCurrentFile("missing-cache");
		Services.runAll();
		assertNotNull(broadcasts.last("ERROR"));
		// The failure is reported only as ERROR; no LOADED broadcast follows it.
		assertNull(broadcasts.last("LOADED"));
		assertFalse(service.hasItem(KEY));
		assertEquals("", service.getFilePath(KEY));
	}
}
