package com.mivorio.dev710560.app928037;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache map that is not the current one: the
 * track KEY, downloaded to PATH, becomes cached and DOWNLOADED in the map named
 * AUDIO_CACHE_FILENAME (the one in AudioCacheService's maps, else the one saved in that file, else
 * a new one), and the map is written to that file. Then it broadcasts SAVED, or ERROR when the map
 * could not be read or written, or CANCELLED when the service was stopped before the write; each
 * with the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	/** Set on the main thread by onDestroy, read on the worker thread. */
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_download_notification, AudioCacheSaver.getNotification(this));
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action is dropped without a broadcast.
		if (!"com.mivorio.dev710560.app928037.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.PATH");
		String result = "SAVED";
		try
		{
			File file = getFileStreamPath(filename);
			AudioCacheMap map = AudioCacheService.getCache(filename);
			// The map in memory comes before the file, so changes not yet saved are kept. With no
			// file, a new map of the default size is used.
			if (map == null)
				map = file.exists() ? AudioCacheMap.readFrom(file)
						: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			map.setFileName(key, AudioCacheService.getFileNameFromPath(path));
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			// The map in memory is changed before this check. A cancelled request therefore still
			// marks the track in AudioCacheService's map and only skips the write.
			if (cancelled)
				result = "CANCELLED";
			else
				map.writeTo(file);
		}
		catch (IOException e)
		{
			// A failed read of the saved file also lands here, so ERROR covers reading and
			// writing.
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mivorio.dev710560.app928037.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied back, so a receiver can match the reply to its request by
		// KEY, PATH or AUDIO_CACHE_FILENAME.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
