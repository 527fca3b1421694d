/*
 * Cancel commands are handled on the main thread in onStartCommand, which records a timestamp per
 * URI. Download requests queue for the IntentService worker, which checks that record before
 * connecting, after each chunk and after the stream ends. Each request is copied into a template
 * intent holding the reply extras, and every broadcast is a copy of it with its own action. The
 * checks run in order (cancelled, existing target, HTTP status, MIME type), and only then are
 * DOWNLOADING sent and the body written.
 */
package com.dorretec.dancemonkey;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, one request at a time on the worker thread, and
 * reports through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each
 * with the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. The
 * body goes to a ".part" file next to TO_PATH, renamed when complete, so a cancelled or failed
 * download leaves nothing at TO_PATH.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.dorretec.dancemonkey.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.dorretec.dancemonkey.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.dorretec.dancemonkey.extra.";
	/**
	 * Allows at most one PROGRESS broadcast per half second; the first chunk always sends one
	 * because lastProgress starts at 0.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * When each URI was last cancelled. A request for that URI made no later than this is
	 * cancelled, whether it is running or still queued. Written on the main thread.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
			if (uri != null)
				cancelTimes.put(uri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
		}
		// The cancel intent still goes to super, which queues it; onHandleIntent then drops it
		// because it has an action.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String uri, long timestamp) {
		Long cancelTime = cancelTimes.get(uri);
		// Example: a request stamped 1000 is cancelled by a cancel stamped 1500 but not by one
		// stamped 900, and a later request stamped 2000 runs normally. Entries are never removed.
		return cancelTime != null && cancelTime >= timestamp;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || intent.getAction() != null)
			return; // CANCEL has already taken effect in onStartCommand
		String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
		// A request without TIMESTAMP counts as 0, so any cancel ever recorded for its URI cancels
		// it.
		long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
		// Template for every reply; the request's other extras, such as OVERWRITE and
		// ACCEPT_HEADER, are not echoed.
		Intent request = new Intent();
		request.addCategory(Intent.CATEGORY_DEFAULT);
		request.putExtra(EXTRA_PREFIX + "FROM_URI", fromUri);
		request.putExtra(EXTRA_PREFIX + "TO_PATH", toPath);
		request.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME"));
		request.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
		request.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));

		File target = new File(toPath);
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			if (isCancelled(fromUri, timestamp)) {
				broadcast(request, "CANCELLED");
				return;
			}
			// Without OVERWRITE, an existing target is an error, found before any network use.
			if (target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
				broadcastError(request, "File already exists: " + toPath);
				return;
			}
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code >= 400) {
				broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String contentType = connection.getContentType();
			// Parameters are cut off and the type is lowercased, so text/HTML; charset=utf-8
			// becomes text/html, which is then matched exactly against the list.
			String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase() : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				broadcastError(request, "Unacceptable content type: " + mimeType);
				return;
			}
			broadcast(request, "DOWNLOADING");
			// -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
			long total = connection.getContentLengthLong();
			long received = 0;
			long lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				// A cancel stops the loop before the next chunk is written; try-with-resources
				// closes both streams before the part file is deleted.
				for (int n; (n = in.read(buffer)) >= 0; ) {
					if (isCancelled(fromUri, timestamp))
						break;
					out.write(buffer, 0, n);
					received += n;
					long now = System.currentTimeMillis();
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
						lastProgress = now;
						Intent progress = new Intent(request);
						progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", received);
						progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
						broadcast(progress, "PROGRESS");
					}
				}
			}
			// Checked again after the streams close, so a cancel that broke the loop or came after
			// the last chunk still deletes the part file.
			if (isCancelled(fromUri, timestamp)) {
				part.delete();
				broadcast(request, "CANCELLED");
			} else if (!part.renameTo(target)) {
				part.delete();
				broadcastError(request, "Unable to write " + toPath);
			} else
				broadcast(request, "DOWNLOADED");
		} catch (IOException | RuntimeException e) {
			part.delete();
			broadcastError(request, e.toString());
		} finally {
			// Runs after every return above, including the early ones.
			if (connection != null)
				connection.disconnect();
		}
	}

	private void broadcastError(Intent request, String message) {
		Intent error = new Intent(request);
		// ERROR_MESSAGE is the only extra that errors add to the template.
		error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcast(error, "ERROR");
	}

	/**
	 * Sends a copy: LocalBroadcastManager delivers the intent object later, after the request's
	 * next broadcast.
	 */
	private void broadcast(Intent request, String name) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(request).setAction(BROADCAST_PREFIX + name));
	}
}
