package com.mivorio.dev710560.app928037;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map saved in the file FILENAME of the app's internal storage, puts it in
 * AudioCacheService's maps under that name, then broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR, and a stop of the service before the map was put in
 * place CANCELLED. Each broadcast carries FILENAME and MERGE_AND_DELETE as they were asked.
 */
public class AudioCacheLoader extends IntentService
{
	/** Set on the main thread by onDestroy, read on the worker thread. */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy()
	{
		// Set before super.onDestroy; a read still running on the worker then ends in CANCELLED
		// rather than putting its map in place.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String result = "LOADED";
		if (!file.exists())
			result = "FILE_NOT_FOUND";
		else
		{
			try
			{
				AudioCacheMap map = AudioCacheMap.readFrom(file);
				if (cancelled)
					result = "CANCELLED";
				else
					AudioCacheService.putCache(filename, map);
			}
			catch (IOException e)
			{
				// Also reached for a file that is not valid JSON, since readFrom reports that as
				// IOException.
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev710560.app928037.AudioCacheLoader.broadcast." + result);
		// Receivers' filters must list CATEGORY_DEFAULT too, since an intent matches only filters
		// having all its categories.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev710560.app928037.extra.FILENAME", filename);
		broadcast.putExtra("com.mivorio.dev710560.app928037.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev710560.app928037.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
