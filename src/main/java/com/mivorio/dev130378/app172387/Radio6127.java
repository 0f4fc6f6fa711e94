/*
 * Binds one station screen to RadioActivityBase: the constructor passes its title, track arrays,
 * row layout and manager class, and each override either forwards to a static method of
 * Radio6127_PlaylistManager or builds a new listener or runnable holding this activity and, where
 * given, the item.
 */
package com.mivorio.dev130378.app172387;

import android.content.Intent;

/**
 * Radio playlist screen of station 6127: its playlist manager, resources and track-info callbacks
 * on the shared station screen.
 */
public class Radio6127 extends RadioActivityBase
{
	public Radio6127()
	{
		super(R.string.Radio6127_activity_title, R.array.Radio6127_track_files, R.array.Radio6127_track_titles,
				R.array.Radio6127_track_descriptions, R.array.Radio6127_track_types, R.layout.audio_list_row_radio6127,
				Radio6127_PlaylistManager.class);
	}

	@Override
	protected boolean isPlaylistBusy()
	{
		return Radio6127_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Radio6127_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected Playlist getManagerPlaylist()
	{
		// Playlist get and set go through static manager calls that take no activity, so the
		// playlist is not held by this instance.
		return Radio6127_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist)
	{
		Radio6127_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item)
	{
		return new Radio6127_ShoutcastListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Radio6127_TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new Radio6127_TrackInfoRunnable(this, item);
	}

	@Override
	protected Runnable createNoTrackInfo()
	{
		// Only this factory takes no item, because the error runnable just removes dialog 3 and
		// shows a toast.
		return new Radio6127_TrackInfoErrorRunnable(this);
	}
}
