package com.mivorio.dev710560.app928037;

import android.app.PendingIntent;

/** What the audio screens ask of AudioCacheService once bound to it; keys are the tracks' URLs. */
public interface AudioCacheApi
{
	/** Makes the map saved in this file of the app's storage the current one. */
	void selectFile(String file);

	/** Merges the map saved in this file into the current one, then deletes the file. */
	void loadAndMerge(String file);

	CacheItem getItem(String url);

	boolean containsItem(String url);

	void setItemFlag(String url, boolean flag);

	void setItemStatus(String url, CacheItem.CacheState status);

	void setItemSize(String url, int size);

	String getFilePath(String url);

	/**
	 * Both fetch calls take the URL as key and answer with a boolean; only startDownload takes the
	 * overwrite and autoplay flags and a PendingIntent.
	 */
	boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent intent);

	boolean download(String url);

	void cancelDownload(String url);

	boolean deleteCache(String url);
}
