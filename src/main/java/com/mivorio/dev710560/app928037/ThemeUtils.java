package com.mivorio.dev710560.app928037;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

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
				// getThemeResource itself falls back to the application's theme when the activity
				// declares none.
				return context.getPackageManager()
						.getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
		}
		// Reached for a context that is not an Activity, or an activity the package manager does
		// not know.
		return context.getApplicationInfo().theme;
	}

	/** The resource a theme attribute names (a style, say), or 0 when the theme does not set it. */
	public static int resolveAttributeResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// Passing true follows attribute references to the resource they end at.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The colour a theme attribute gives. */
	public static int getColorFromAttr(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		// Black when the theme gives no such colour.
		int color = values.getColor(0, Color.BLACK);
		// The colour is read first because the array must not be used after recycle.
		values.recycle();
		return color;
	}

	/** The context with a theme overlay (such as the toolbar's) applied. */
	public static Context createThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour. */
	public static int getPrimaryTextColor(Context themed)
	{
		return getColorFromAttr(themed, android.R.attr.textColorPrimary);
	}

	/** The colour, faded by the theme's alpha for disabled controls. */
	public static int getDimmedColor(Context themed, int color)
	{
		TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		float alpha = values.getFloat(0, 0.5f);
		values.recycle();
		// Only the alpha is scaled. An opaque colour (255) with disabledAlpha 0.5 gets 128 (127.5
		// rounded), and one at 128 gets 64.
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}
}
