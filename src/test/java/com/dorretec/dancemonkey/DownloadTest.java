/*
 * Exercises AudioCacheService end to end. Each test sends a download, delete or cancel intent for
 * a URL served by a local HttpServer, delivers the resulting service starts through Services, and
 * then checks the collected broadcasts, the service's item state and the files on disk. setUp runs
 * in a fixed order: the server starts first so the URL has a real port, and listening begins
 * before the service starts. The serve handler and the tests share the release latch, which holds
 * slow downloads half way until a test or tearDown counts it down.
 */
package com.dorretec.dancemonkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads into the cache through AudioCacheService's intents, from an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private static final String EXTRA = "com.dorretec.dancemonkey.extra.";
	private static final String BROADCAST = "com.dorretec.dancemonkey.AudioCache.broadcast.";
	/**
	 * All-zero body of 100000 bytes; the server sends it in two halves of 50000, and the first
	 * test compares the cached file with it byte for byte.
	 */
	private static final byte[] SONG = new byte[100000];

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Shared with the server thread: a /slow request blocks between its halves until this is
	 * counted down, or for ten seconds at most.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String url;
	private Broadcasts broadcasts;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free loopback port, which is read back below to build url;
		// a backlog of 0 keeps the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		broadcasts = Broadcasts.listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
				BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED",
				"com.dorretec.dancemonkey.FileDownloader.broadcast.DOWNLOADED", "com.dorretec.dancemonkey.FileDownloader.broadcast.ERROR");
		// runAll afterwards delivers any start that setCurrentFile queued, so each test begins
		// with nothing pending.
		service = Services.startAudioCache();
		service.setCurrentFile("downloads");
		Services.runAll();
	}

	@After
	public void tearDown() {
		// Counted down before the server stops, so a handler still blocked in a slow response
		// finishes instead of holding its thread for ten seconds.
		release.countDown();
		Services.destroyAll();
		server.stop(0);
	}

	/**
	 * /song.mp3 is audio, /page.html a web page, /slow.mp3 audio that stops half way until released;
	 * anything else is not found.
	 */
	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// The condition groups as (neither .mp3 nor .html) or contains "missing", so /missing.mp3
		// gets a 404 despite its ending.
		if (!path.endsWith(".mp3") && !path.endsWith(".html") || path.contains("missing")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
		// The full length is declared up front, then the body goes out in two flushed halves, so a
		// slow download is visibly under way after 50000 bytes.
		exchange.sendResponseHeaders(200, SONG.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(SONG, 0, SONG.length / 2);
			out.flush();
			// The result of await is ignored: after ten seconds the second half is sent anyway.
			if (path.startsWith("/slow"))
				release.await(10, TimeUnit.SECONDS);
			out.write(SONG, SONG.length / 2, SONG.length / 2);
		} catch (InterruptedException e) {
			// The handler may only throw IOException, so an interruption is wrapped in one.
			throw new IOException(e);
		}
	}

	private void requestDownload(String uri) {
		context.startService(new Intent("com.dorretec.dancemonkey.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", uri));
	}

	/**
	 * Starts the download of a slow file and waits until it is under way.
	 */
	private FileDownloader startSlowDownload(String uri) {
		requestDownload(uri);
		// The first started intent is the DOWNLOAD for AudioCacheService. The second is the one it
		// starts in turn, which must target FileDownloader for the cast of the result to hold.
		// Neither start waits for work, so the download runs on its own thread while the test
		// polls for DOWNLOADING.
		Services.start(Services.nextStarted(), false);
		FileDownloader downloader = Services.start(Services.nextStarted(), false);
		Services.await(() -> service.getItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);
		return downloader;
	}

	@Test
	public void downloadsAFileIntoTheCacheAndSavesIt() throws IOException {
		requestDownload(url + "/song.mp3");
		Services.runAll();
		// statuses lists every STATUS_CHANGE in arrival order, so this also shows that no status
		// was repeated or skipped.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses());
		String path = broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		assertEquals(service.getItemPath(url + "/song.mp3"), path);
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isReady(url + "/song.mp3"));
		assertEquals("downloads", broadcasts.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	private String statuses() {
		StringBuilder statuses = new StringBuilder();
		for (Intent intent : broadcasts.received) {
			// The separator is added only after the first status, giving for example [QUEUED,
			// DOWNLOADING, DOWNLOADED].
			if (intent.getAction().endsWith("STATUS_CHANGE"))
				statuses.append(statuses.length() == 0 ? "" : ", ").append(intent.getStringExtra(EXTRA + "STATUS"));
		}
		return "[" + statuses + "]";
	}

	@Test
	public void aSecondRequestFindsTheFileAlreadyInTheCache() {
		requestDownload(url + "/song.mp3");
		Services.runAll();
		requestDownload(url + "/song.mp3");
		// This intent is delivered with waiting, so ALREADY_IN_CACHE is in by the next line; the
		// null from nextStarted shows that the service started nothing further.
		Services.start(Services.nextStarted(), true);
		assertEquals(service.getFilePath(url + "/song.mp3"), broadcasts.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertNull(Services.nextStarted());
		// No download was started, so none keeps the service in the foreground
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() {
		requestDownload(url + "/song.mp3");
		Services.runAll();
		File file = new File(service.getFilePath(url + "/song.mp3"));
		context.startService(new Intent("com.dorretec.dancemonkey.AudioCache.action.DELETE", null, context, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", url + "/song.mp3"));
		Services.runAll();
		// The broadcast is polled for, so the test still passes if it arrives after runAll has
		// returned.
		Services.await(() -> broadcasts.last("DELETED") != null);
		assertFalse(file.exists());
		assertFalse(service.isReady(url + "/song.mp3"));
		// The item is kept with its status set back to READY, yet isReady reports false.
		assertEquals(CacheItem.CacheStatus.READY, service.getItem(url + "/song.mp3").status);
	}

	@Test
	public void cancelStopsARunningDownload() {
		startSlowDownload(url + "/slow.mp3");
		service.cancelDownload(url + "/slow.mp3");
		// Delivers the intent that cancelDownload started; release then lets the server send its
		// second half, so the downloader's blocked read returns.
		Services.start(Services.nextStarted(), false);
		release.countDown();
		Services.await(() -> service.getItem(url + "/slow.mp3").status == CacheItem.CacheStatus.CANCELLED);
		String path = service.getFilePath(url + "/slow.mp3");
		assertFalse(new File(path).exists());
		// Neither the final file nor its .part file may be left behind.
		assertFalse(new File(path + ".part").exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void serverErrorsAndRefusedTypesEndInError() {
		requestDownload(url + "/missing.mp3");
		Services.runAll();
		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url + "/missing.mp3").status);
		// The downloader's own ERROR carries the HTTP status in its message, and the cache sends a
		// separate ERROR of its own.
		assertTrue(broadcasts.last("FileDownloader.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertNotNull(broadcasts.last(BROADCAST + "ERROR"));

		requestDownload(url + "/page.html");
		Services.runAll();
		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url + "/page.html").status);
		// page.html is served with a 200, so this error comes from the content type alone, and
		// nothing is saved under its path.
		assertTrue(broadcasts.last("FileDownloader.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertFalse(new File(service.getFilePath(url + "/page.html")).exists());
	}

	@Test
	public void downloadForASwitchedCacheIsRecordedInItsFile() throws Exception {
		startSlowDownload(url + "/slow.mp3");
		// The current cache file is switched while the slow download is held half way; release
		// then lets it finish.
		service.setCurrentFile("after-switch");
		release.countDown();
		Services.await(() -> broadcasts.last("com.dorretec.dancemonkey.FileDownloader.broadcast.DOWNLOADED") != null);
		Services.runAll();
		// The finished download is recorded in the cache file that was current when it started,
		// not in after-switch, and the service's current items no longer include it.
		assertTrue(AudioCacheMap.load(context, "downloads").isDownloaded(url + "/slow.mp3"));
		assertEquals(url + "/slow.mp3", broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(service.hasItem(url + "/slow.mp3"));
	}
}
