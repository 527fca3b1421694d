/*
 * Runs one File.delete on AsyncTask's background thread and passes whether it worked to the single
 * callback given at construction.
 */
package com.dorretec.dancemonkey;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path off the main thread and hands the result to the callback on the main
 * thread.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onComplete(boolean result);
	}

	private final FileDeleteCallback callback;

	public AsyncFileDeleter(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; delete returns false when nothing exists there or the file
		// cannot be removed, and that false reaches the callback like any other result.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onComplete(result);
	}
}
