package com.mivorio.dev710560.app928037;

import android.content.Context;

/** The app's name, for the share text when there is nothing else to share. */
public final class AppDetails
{
	private AppDetails()
	{
	}

	/** The string nameResId, or the app's own label when it is -1. */
	public static String getAppName(Context context, int nameResId)
	{
		// -1 means use the app's label; any other value must be a valid string resource id.
		if (nameResId != -1)
			return context.getString(nameResId);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
