package com.mivorio.dev130378.app172387;

final class Radio6128_TrackInfoCallback implements TrackInfoCallback
{
	final Radio6128 this$0;
	
	final AudioItem val$audioItem;
	
	Radio6128_TrackInfoCallback(Radio6128 activity, AudioItem audioItem)
	{
		super();
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed first. Dialog 2 is shown only after the fields and views are
		// updated, so it opens with the current values.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackTitle = this.val$audioItem.title;
		if (trackInfo != null)
		{
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackYear = trackInfo.year;
		}
		else
		{
			// With no track info, the fields are cleared so values from a previous track are not
			// shown.
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		// This path never has Shoutcast info.
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$audioItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.gettingTrackItem = null;
		this.this$0.showDialog(2);
	}
}
