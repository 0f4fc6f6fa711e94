package com.mivorio.dev130378.app172387;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onDeleteFinished(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleter(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onDeleteFinished(success);
	}
}
