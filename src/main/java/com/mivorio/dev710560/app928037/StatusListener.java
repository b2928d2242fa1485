package com.mivorio.dev710560.app928037;

/** Told each time a cache map sets the state of one of its items. */
public interface StatusListener
{
	void onStatusChanged(String file, CacheItem.CacheState state);
}
