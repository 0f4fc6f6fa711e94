package com.mivorio.dev130378.app172387;

/**
 * Told when a cache item's state changes.
 */
public interface ItemStatusListener
{
	void onItemStatusChanged(String key, CacheItem.CacheState newState);
}
