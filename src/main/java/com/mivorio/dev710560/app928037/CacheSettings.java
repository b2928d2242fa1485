package com.mivorio.dev710560.app928037;

import android.os.Environment;

/** Whether the audio cache can be used now. */
public final class CacheSettings
{
	private CacheSettings()
	{
	}

	/** The cache lives on external storage (AudioCacheMap.getDirectory), so it needs it mounted. */
	public static boolean isCacheAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
