package com.mivorio.dev710560.app928037;

import android.net.Uri;

/** Readies the links that the Website screens hand to other apps. */
public final class IntentBuilder
{
	/**
	 * No instances; the class only holds static helpers.
	 */
	private IntentBuilder()
	{
	}

	/**
	 * The link to launch for a routed scheme. The callers pass a number with it (5432, 5418,
	 * 5383) whose meaning the code does not give; the link goes on as it is.
	 */
	public static Uri prepare(Uri uri, int code)
	{
		return uri;
	}

	/** The link for an outside browser, with its scheme in lower case as Android expects. */
	public static Uri normalize(Uri uri)
	{
		return uri.normalizeScheme();
	}
}
