/*
 * Station screen that plugs its own playlist manager, resources and listener classes into
 * RadioActivityBase, which drives loading and track-info display through these overrides.
 */
package com.mivorio.dev130378.app172387;

import android.content.Intent;

/**
 * Radio playlist screen of station 32380: its playlist manager, resources and track-info callbacks
 * on the shared station screen.
 */
public class Radio32380 extends RadioActivityBase
{
	public Radio32380()
	{
		super(R.string.Radio32380_activity_title, R.array.Radio32380_track_files, R.array.Radio32380_track_titles,
				R.array.Radio32380_track_descriptions, R.array.Radio32380_track_types, R.layout.audio_list_row_radio32380,
				Radio32380_PlaylistManager.class);
	}

	@Override
	protected boolean isPlaylistBusy()
	{
		return Radio32380_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Radio32380_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected Playlist getManagerPlaylist()
	{
		return Radio32380_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist)
	{
		Radio32380_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item)
	{
		// Each lookup gets a fresh listener bound to its item, and the errors it reports set
		// lastHtml, which isNewBadHtml compares against.
		return new Radio32380_ShoutcastListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Radio32380_TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new Radio32380_TrackInfoRunnable(this, item);
	}

	@Override
	protected Runnable createNoTrackInfo()
	{
		return new Radio32380_TrackInfoErrorRunnable(this);
	}

	/** The last status page that the stream's server sent in error. */
	volatile String lastHtml;

	@Override
	boolean isNewBadHtml(String html)
	{
		// A page counts as new only when it is non-null and differs from the one in lastHtml. For
		// example, a repeat of the same error page returns false, and a null page always returns
		// false.
		return html != null && !html.equals(lastHtml);
	}
}
