package com.mivorio.dev130378.app172387;

/**
 * Receives the tags of a file on the UI thread; null when they could not be read.
 */
public interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo info);
}
