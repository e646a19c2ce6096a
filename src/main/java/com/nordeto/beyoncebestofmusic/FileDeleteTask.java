/*
 * An AsyncTask that deletes the given paths in doInBackground and passes the outcome to an
 * optional listener in onPostExecute.
 */
package com.nordeto.beyoncebestofmusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread. The result is true when none of them
 * is left, and reaches the listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteListener {
		void onResult(boolean deleted);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			File file = new File(path);
			// A file that is already missing counts as deleted; only one still present after a
			// failed delete makes the result false. With no paths the result is true.
			if (!file.delete() && file.exists())
				deleted = false;
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (listener != null)
			listener.onResult(deleted);
	}
}
