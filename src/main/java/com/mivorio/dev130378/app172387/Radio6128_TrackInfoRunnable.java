package com.mivorio.dev130378.app172387;

final class Radio6128_TrackInfoRunnable implements Runnable
{
	final Radio6128 this$0;
	
	final AudioItem val$audioItem;
	
	Radio6128_TrackInfoRunnable(Radio6128 activity, AudioItem audioItem)
	{
		super();
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}
	
	@Override
	public final void run()
	{
		// This fallback shows the item's own title and description with no metadata. Unlike the
		// TrackInfoCallback path, the pending item is cleared before the fields change.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.gettingTrackItem = null;
		this.this$0.trackTitle = this.val$audioItem.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$audioItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
