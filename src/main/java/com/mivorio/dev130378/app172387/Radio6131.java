/*
 * Binds one station screen to RadioActivityBase: the constructor passes its title, track arrays,
 * row layout and manager class, and each override either forwards to a static method of
 * Radio6131_PlaylistManager or builds a new listener or runnable holding this activity and, where
 * given, the item.
 */
package com.mivorio.dev130378.app172387;

import android.content.Intent;

/**
 * Radio playlist screen of station 6131: its playlist manager, resources and track-info callbacks
 * on the shared station screen.
 */
public class Radio6131 extends RadioActivityBase
{
	public Radio6131()
	{
		super(R.string.Radio6131_activity_title, R.array.Radio6131_track_files, R.array.Radio6131_track_titles,
				R.array.Radio6131_track_descriptions, R.array.Radio6131_track_types, R.layout.audio_list_row_radio6131,
				Radio6131_PlaylistManager.class);
	}

	@Override
	protected boolean isPlaylistBusy()
	{
		// A single combined manager call answers whether the playlist is loading or expanding.
		return Radio6131_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Radio6131_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected Playlist getManagerPlaylist()
	{
		return Radio6131_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist)
	{
		Radio6131_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item)
	{
		return new Radio6131_ShoutcastListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Radio6131_TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new Radio6131_TrackInfoRunnable(this, item);
	}

	@Override
	protected Runnable createNoTrackInfo()
	{
		// Only this factory takes no item, because the error runnable just removes dialog 3 and
		// shows a toast.
		return new Radio6131_TrackInfoErrorRunnable(this);
	}
}
