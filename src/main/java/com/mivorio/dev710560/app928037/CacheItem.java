package com.mivorio.dev710560.app928037;

/** What the audio cache knows of one track, by its URL: its state, its file and whether it is cached. */
public class CacheItem
{
	public enum CacheState
	{
		/** Nothing asked of the cache yet. */
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		/** Set when a track asked for is already cached, and when its cached file is deleted. */
		READY,
		CANCELLED,
		ERROR,
		/** Set by a screen on its playing track: played from the cache, from the network, paused, stopped. */
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	public CacheState state = CacheState.NONE;
	/** The file's name in the cache directory, or empty before a download was queued. */
	public String fileName = "";
	public boolean cached;
	public int size;
	public int progress;

	/** An item for a track the cache does not know. */
	public static CacheItem empty()
	{
		// Each call returns a new item, so a caller may change it without touching any other.
		return new CacheItem();
	}

	CacheItem copy()
	{
		// Every field is a value or an immutable string, so changing the copy leaves the original
		// unchanged.
		CacheItem copy = new CacheItem();
		copy.state = state;
		copy.fileName = fileName;
		copy.cached = cached;
		copy.size = size;
		copy.progress = progress;
		return copy;
	}
}
