package com.mivorio.dev710560.app928037;

import java.util.Locale;

/** Playback times as the screens show them. */
public final class TimeFormat
{
	private TimeFormat()
	{
	}

	/** A time in ms as "m:ss", or "h:mm:ss" from an hour on; a negative time shows as "0:00". */
	public static String format(int millis)
	{
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		// 3725000 ms is 3725 s, which gives "1:02:05". 65000 ms gives "1:05". Locale.US keeps the
		// digits ASCII.
		int minutes = seconds / 60 % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
