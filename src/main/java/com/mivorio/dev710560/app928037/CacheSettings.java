package com.mivorio.dev710560.app928037;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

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

	/** Queued downloads go on by themselves while a network is up (any interface but loopback). */
	public static boolean isAutoDownloadEnabled()
	{
		try
		{
			// getNetworkInterfaces returns null when the device has no interfaces.
			// Collections.list then throws the NullPointerException caught below.
			for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (network.isUp() && !network.isLoopback())
					return true;
		}
		catch (SocketException | NullPointerException e)
		{
			// no interface can be listed: no network
		}
		return false;
	}
}
