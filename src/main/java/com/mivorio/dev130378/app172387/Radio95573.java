/*
 * Binds the shared RadioActivityBase screen to one station's resources and helpers. The
 * constructor passes its title, track arrays, row layout and playlist manager class. Each override
 * either delegates to a static method of Radio95573_PlaylistManager or builds one of the per-item
 * callback objects.
 */
package com.mivorio.dev130378.app172387;

import android.content.Intent;

/**
 * Radio playlist screen of station 95573: its playlist manager, resources and track-info callbacks
 * on the shared station screen.
 */
public class Radio95573 extends RadioActivityBase
{
	public Radio95573()
	{
		super(R.string.Radio95573_activity_title, R.array.Radio95573_track_files, R.array.Radio95573_track_titles,
				R.array.Radio95573_track_descriptions, R.array.Radio95573_track_types, R.layout.audio_list_row_radio95573,
				Radio95573_PlaylistManager.class);
	}

	@Override
	protected boolean isPlaylistBusy()
	{
		return Radio95573_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Radio95573_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected Playlist getManagerPlaylist()
	{
		// The playlist is read and written through the manager's static methods rather than
		// through a field on this activity.
		return Radio95573_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist)
	{
		Radio95573_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item)
	{
		return new Radio95573_ShoutcastListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Radio95573_TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new Radio95573_TrackInfoRunnable(this, item);
	}

	@Override
	protected Runnable createNoTrackInfo()
	{
		// Takes no item, since the failure runnable only needs the screen.
		return new Radio95573_TrackInfoErrorRunnable(this);
	}
}
