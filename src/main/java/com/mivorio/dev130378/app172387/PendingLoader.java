package com.mivorio.dev130378.app172387;

/**
 * The calls through which a station records its playlist's tracks in the audio cache.
 */
public interface PendingLoader
{
	void requestLoad(String fileName);

	void setItemStatus(String key, CacheItem.CacheState newStatus);

	void updateProgress(String key, int amount);

	void setItemFlag(String key, boolean flag);
}
