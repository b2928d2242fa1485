package com.mivorio.dev710560.app928037;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes AudioCacheService's map named FILENAME to that file of the app's internal storage, then
 * broadcasts SAVED with FILENAME. No such map, or a failed write, gives ERROR; a stop of the
 * service before the write CANCELLED. It is started as a foreground service, so it goes to the
 * foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService
{
	/** Set on the main thread by onDestroy, read on the worker thread. */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The foreground notification of the saver and the updater: in the cache service's channel
	 * (made by AudioCacheService.onCreate, which starts them) and with its notification id.
	 */
	static Notification getNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// startForeground runs in onCreate, before any intent is handled. A service started as a
		// foreground service must call it soon after it starts, or the system ends the app.
		startForeground(R.id.audio_download_notification, getNotification(this));
	}

	@Override
	public void onDestroy()
	{
		// This flag is set before super.onDestroy. A write that has not begun then reports
		// CANCELLED; a write already under way still finishes.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.FILENAME");
		// A name AudioCacheService holds no map for gives ERROR and writes no file.
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "SAVED";
		if (cancelled)
			result = "CANCELLED";
		else if (map == null)
			result = "ERROR";
		else
		{
			try
			{
				map.writeTo(getFileStreamPath(filename));
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}
		// The result ends the action, so receivers filter on the SAVED, ERROR or CANCELLED action;
		// FILENAME tells them which map was meant.
		Intent broadcast = new Intent("com.mivorio.dev710560.app928037.AudioCacheSaver.broadcast." + result);
		// Receivers' filters must list CATEGORY_DEFAULT: an intent matches only if all its
		// categories are in the filter.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev710560.app928037.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
