/*
 * Fills the radio's track fields (trackTitle, trackArtist and the rest) from one AudioItem and its
 * TrackInfo, then shows dialog 2. This happens after dialog 3 is removed and trackInfoTask is
 * cleared.
 */
package com.mivorio.dev130378.app172387;

final class Radio6128_TrackInfoCallback implements TrackInfoCallback
{
	final Radio6128 radio;
	
	final AudioItem item;
	
	Radio6128_TrackInfoCallback(Radio6128 activity, AudioItem audioItem)
	{
		super();
		this.radio = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackTitle = this.item.title;
		// When trackInfo is null, artist, album and year become empty strings, while the title and
		// description still come from the item.
		if (trackInfo != null)
		{
			this.radio.trackArtist = trackInfo.artist;
			this.radio.trackAlbum = trackInfo.album;
			this.radio.trackYear = trackInfo.year;
		}
		else
		{
			this.radio.trackArtist = "";
			this.radio.trackAlbum = "";
			this.radio.trackYear = "";
		}
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.gettingTrackItem = null;
		this.radio.showDialog(2);
	}
}
