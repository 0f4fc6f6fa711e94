/*
 * Shows dialog 2 for the bound item using only its title and description, after clearing
 * trackInfoTask and pendingTrack.
 */
package com.mivorio.dev130378.app172387;

final class Radio32387_TrackInfoRunnable
	implements Runnable
{
	final Radio32387 radio;
	final AudioItem item;

	Radio32387_TrackInfoRunnable(Radio32387 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is the busy dialog, dialog 2 the track info dialog
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.pendingTrack = null;
		this.radio.trackInfoTitle = this.item.title;
		// Artist, album, year and the Shoutcast text are emptied because this path has no lookup
		// result to draw on, and the scroll returns to 0.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
