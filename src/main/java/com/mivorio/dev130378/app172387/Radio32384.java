/*
 * Binds station 32384 to RadioActivityBase: the constructor passes its title, track arrays, row
 * layout and manager class, and the playlist overrides forward to Radio32384_PlaylistManager. Each
 * create method builds a helper that writes back into this activity for one item. The last three
 * methods each reset one field and are called by Radio32384_TrackInfoCallback and
 * Radio32384_TrackInfoRunnable before dialog 2 is shown.
 */
package com.mivorio.dev130378.app172387;

import android.content.Intent;

/**
 * Radio playlist screen of station 32384: its playlist manager, resources and track-info callbacks
 * on the shared station screen.
 */
public class Radio32384 extends RadioActivityBase
{
	public Radio32384()
	{
		super(R.string.Radio32384_activity_title, R.array.Radio32384_track_files, R.array.Radio32384_track_titles,
				R.array.Radio32384_track_descriptions, R.array.Radio32384_track_types, R.layout.audio_list_row_radio32384,
				Radio32384_PlaylistManager.class);
	}

	@Override
	protected boolean isPlaylistBusy()
	{
		// The playlist counts as busy while either a load or an expansion is under way.
		return Radio32384_PlaylistManager.isLoading(this) || Radio32384_PlaylistManager.isExpanding(this);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Radio32384_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected Playlist getManagerPlaylist()
	{
		return Radio32384_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist)
	{
		Radio32384_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item)
	{
		return new Radio32384_ShoutcastListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Radio32384_TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new Radio32384_TrackInfoRunnable(this, item);
	}

	@Override
	protected Runnable createNoTrackInfo()
	{
		return new Radio32384_TrackInfoErrorRunnable(this);
	}

	void clearTrackInfoLoading()
	{
		infoTask = null;
	}

	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Only clears the pending track item.
	 */
	void refreshTrackInfoDialog()
	{
		pendingTrackItem = null;
	}
}
