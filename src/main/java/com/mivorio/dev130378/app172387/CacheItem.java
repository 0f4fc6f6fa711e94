package com.mivorio.dev130378.app172387;

/**
 * The audio cache's record of one track, keyed by its URI: its state, the name of its file in
 * the cache directory, whether that file is kept (pinned), and the saved playback progress.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public String fileName = "";
	public boolean pinned;
	public int progress;

	/**
	 * A new record standing for a track the cache does not know.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
