package com.mivorio.dev710560.app928037;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** Theme lookups for the screens. */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The theme resource a screen runs with: its own from the manifest, else the app's. */
	public static int getThemeId(Context context)
	{
		if (context instanceof Activity)
		{
			try
			{
				return context.getPackageManager()
						.getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
		}
		return context.getApplicationInfo().theme;
	}
}
