package com.mivorio.dev710560.app928037;

/** The attribute sets that the app's custom views read. */
public final class AppStyleables
{
	private AppStyleables()
	{
	}

	public static final class Styleable
	{
		/** aspectAdjust, parentHeightRatio, parentId, parentWidthRatio: indices 0 to 3. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable()
		{
		}
	}
}
