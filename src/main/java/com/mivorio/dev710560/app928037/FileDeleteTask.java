package com.mivorio.dev710560.app928037;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread, then tells its callback on the main thread whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
			deleted &= new File(path).delete();
		// With no paths, the result is true.
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onDeleted(deleted);
	}
}
