package com.mivorio.dev710560.app928037;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here (README, "Stand-ins"). No ad is
 * served: the screens' ad slot stays empty and hidden.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPosition position)
	{
		if (adLayout != null)
		{
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	/** A screen is back in view: a real service would fetch fresh ads; there are none here. */
	public static void refresh()
	{
	}
}
