package com.mivorio.dev710560.app928037;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents for the links that the Website screens open. */
public final class IntentUtils
{
	/** The extra that names the page a Website screen opens, under its asset folder. */
	static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev710560.app928037.NAVIGATION_PAGE";

	private IntentUtils()
	{
	}

	/** An sms: or smsto: link: smsto: writes a message, sms: views the conversation. */
	public static Intent createIntent(Uri uri, String scheme)
	{
		// The scheme is matched exactly, so "SMSTO" or a null scheme gives ACTION_VIEW.
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}

	/** Opens the url in whatever app views it; throws ActivityNotFoundException if none does. */
	public static void openUrl(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// A non-Activity context has no task to start into; without NEW_TASK, startActivity
		// throws.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Opens the screen that a "mivorio://Screen/page" link names (Screen is the class's simple
	 * name), with the page, if any, as its NAVIGATION_PAGE. False when no such screen opens.
	 */
	public static boolean launchAction(Activity activity, Uri uri)
	{
		String screen = uri.getHost();
		if (screen == null || screen.isEmpty())
			return false;

		Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
		// Checked first, so an unknown host returns false instead of throwing
		// ActivityNotFoundException.
		if (activity.getPackageManager().resolveActivity(intent, 0) == null)
			return false;

		String page = uri.getPath();
		if (page != null && !page.isEmpty())
			intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
		activity.startActivity(intent);
		return true;
	}
}
