/*
 * Runs File.delete over the paths on a background thread and passes the combined result to an
 * optional callback on the main thread.
 */
package com.elrerex.jordinsparkssongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and tells the callback whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// &= keeps deleting after a failure; one failed path makes the result false, and an
			// empty list gives true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onResult(success);
		}
	}
}
