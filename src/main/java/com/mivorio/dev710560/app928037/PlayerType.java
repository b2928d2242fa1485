package com.mivorio.dev710560.app928037;

/** Where the player takes a podcast's audio from: streamed from its address. */
public enum PlayerType
{
	/**
	 * The only value: every podcast track is streamed.
	 */
	STREAM
}
