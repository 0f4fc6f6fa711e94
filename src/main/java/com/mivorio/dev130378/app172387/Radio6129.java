/*
 * Binds one station screen to RadioActivityBase: the constructor passes its title, track arrays,
 * row layout and manager class, and each override either forwards to a static method of
 * Radio6129_PlaylistManager or builds a new listener or runnable holding this activity and, where
 * given, the item.
 */
package com.mivorio.dev130378.app172387;

import android.content.Intent;

/**
 * Radio playlist screen of station 6129: its playlist manager, resources and track-info callbacks
 * on the shared station screen.
 */
public class Radio6129 extends RadioActivityBase
{
	public Radio6129()
	{
		super(R.string.Radio6129_activity_title, R.array.Radio6129_track_files, R.array.Radio6129_track_titles,
				R.array.Radio6129_track_descriptions, R.array.Radio6129_track_types, R.layout.audio_list_row_radio6129,
				Radio6129_PlaylistManager.class);
	}

	@Override
	protected boolean isPlaylistBusy()
	{
		// Busy while loading or expanding; the || skips the isExpanding call whenever isLoading
		// already returns true.
		return Radio6129_PlaylistManager.isLoading(this) || Radio6129_PlaylistManager.isExpanding(this);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Radio6129_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected Playlist getManagerPlaylist()
	{
		// Playlist get and set go through static manager calls that take no activity, so the
		// playlist is not held by this instance.
		return Radio6129_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist)
	{
		Radio6129_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item)
	{
		return new Radio6129_ShoutcastListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Radio6129_TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new Radio6129_TrackInfoRunnable(this, item);
	}

	@Override
	protected Runnable createNoTrackInfo()
	{
		return new Radio6129_TrackInfoErrorRunnable(this);
	}
}
