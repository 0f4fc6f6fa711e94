package com.mivorio.dev130378.app172387;

final class Radio32387_TrackInfoCallback
	implements TrackInfoCallback
{
	final Radio32387 this$0;
	final AudioItem finalItem;

	Radio32387_TrackInfoCallback(Radio32387 tmpThis, AudioItem item)
	{
		this.this$0 = tmpThis;
		this.finalItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is the busy dialog, dialog 2 the track info dialog
		this.this$0.removeDialog(3);
		// A null info still shows the dialog, with blank artist, album and year, so values from an
		// earlier track do not linger.
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.finalItem.title;
		if (info != null)
		{
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.finalItem.description;
		// All fields are set before the layout is applied and the dialog is shown, so it opens
		// with this item's values.
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingTrack = null;
		this.this$0.showDialog(2);
	}
}
