package com.mivorio.dev710560.app928037;

/** Stand-in for the ad service's settings (README, "Stand-ins"): where an ad slot sits. */
public final class AdConfig
{
	private AdConfig()
	{
	}

	public enum AdPosition
	{
		CONTENT
	}
}
