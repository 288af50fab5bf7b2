package com.mivorio.dev722938.app833312;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultListener {
		void onDeleteComplete(boolean success);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			success &= !file.exists() || file.delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) {
			listener.onDeleteComplete(success);
		}
	}
}
