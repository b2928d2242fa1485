package com.mivorio.dev710560.app928037;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Tests and display forms of the links that the Website screens route. */
public final class UriChecks
{
	private static final String ASSET_BASE = "file:///android_asset/";

	private UriChecks()
	{
	}

	/** The app's own "mivorio:" links, which open a screen of this app. */
	public static boolean isActionUri(Uri uri)
	{
		// The match is exact and case-sensitive. A relative Uri has a null scheme and gives false.
		return "mivorio".equals(uri.getScheme());
	}

	/** Pages shipped with the app, which stay in the WebView. */
	public static boolean isInternalUri(Uri uri)
	{
		// Compares the start of the whole string, so other file: paths do not count.
		return uri.toString().startsWith(ASSET_BASE);
	}

	public static String displayText(Uri uri)
	{
		// Percent escapes are decoded for display, so %20 shows as a space.
		return Uri.decode(uri.toString());
	}

	/** Drops the asset base, so a shipped page shows by its own path. */
	public static String formatForDisplay(String text)
	{
		return text.startsWith(ASSET_BASE) ? text.substring(ASSET_BASE.length()) : text;
	}

	/** A tel: link with the number's separators (spaces, dashes, brackets) removed. */
	public static Uri getPhoneUri(Uri uri)
	{
		// "tel:+1 (555) 010-0000" gives "tel:+15550100000".
		return Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
	}
}
