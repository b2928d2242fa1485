package com.mivorio.dev710560.app928037;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings. */
public final class PodcastPreferences
{
	static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences()
	{
	}

	/** The preferred source of audio, STREAM unless set. */
	public static PlayerType getPlayerType(Context context)
	{
		// A stored string that names no PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
