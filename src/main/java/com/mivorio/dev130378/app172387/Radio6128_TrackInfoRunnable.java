package com.mivorio.dev130378.app172387;

final class Radio6128_TrackInfoRunnable implements Runnable
{
	final Radio6128 radio;
	
	final AudioItem item;
	
	Radio6128_TrackInfoRunnable(Radio6128 activity, AudioItem audioItem)
	{
		super();
		this.radio = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// This fallback shows the item's own title and description with no metadata. Unlike the
		// TrackInfoCallback path, the pending item is cleared before the fields change.
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.gettingTrackItem = null;
		this.radio.trackTitle = this.item.title;
		this.radio.trackArtist = "";
		this.radio.trackAlbum = "";
		this.radio.trackYear = "";
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
