package com.renlavik.radioetnoromania;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its callback, on the main thread, whether it did.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onResult(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback)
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
		callback.onResult(success);
	}
}
