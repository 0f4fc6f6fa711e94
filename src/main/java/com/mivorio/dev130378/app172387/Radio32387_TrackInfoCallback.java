/*
 * Ends a track info lookup for the bound item by dropping trackInfoTask, filling the track info
 * fields and swapping dialog 3 for dialog 2.
 */
package com.mivorio.dev130378.app172387;

final class Radio32387_TrackInfoCallback
	implements TrackInfoCallback
{
	final Radio32387 radio;
	final AudioItem item;

	Radio32387_TrackInfoCallback(Radio32387 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is the busy dialog, dialog 2 the track info dialog
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoTitle = this.item.title;
		// A null info blanks artist, album and year, so they don't keep the previous track's text.
		if (info != null)
		{
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		// pendingTrack is cleared after the fields are filled; the runnable clears it first.
		this.radio.pendingTrack = null;
		this.radio.showDialog(2);
	}
}
