/*
 * Binds station 6119 to RadioActivityBase: the constructor passes its title, track arrays, row
 * layout and playlist manager class, and each playlist override forwards to
 * Radio6119_PlaylistManager. The create methods build the helpers that report stream info, a
 * lookup result, a fallback display or a failure back into this activity for one item.
 */
package com.mivorio.dev130378.app172387;

import android.content.Intent;

/**
 * Radio playlist screen of station 6119: its playlist manager, resources and track-info callbacks
 * on the shared station screen.
 */
public class Radio6119 extends RadioActivityBase
{
	public Radio6119()
	{
		super(R.string.Radio6119_activity_title, R.array.Radio6119_track_files, R.array.Radio6119_track_titles,
				R.array.Radio6119_track_descriptions, R.array.Radio6119_track_types, R.layout.audio_list_row_radio6119,
				Radio6119_PlaylistManager.class);
	}

	@Override
	protected boolean isPlaylistBusy()
	{
		// A single manager call covers both the loading and the expanding state.
		return Radio6119_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Radio6119_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected Playlist getManagerPlaylist()
	{
		return Radio6119_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist)
	{
		Radio6119_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item)
	{
		return new Radio6119_ShoutcastListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Radio6119_TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		// This helper shows only the item's own title and description.
		return new Radio6119_TrackInfoRunnable(this, item);
	}

	@Override
	protected Runnable createNoTrackInfo()
	{
		return new Radio6119_TrackInfoErrorRunnable(this);
	}
}
