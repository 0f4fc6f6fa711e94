package com.mivorio.dev130378.app172387;

final class Radio6128$17 implements Runnable
{
	final Radio6128 this$0;
	
	final AudioItem val$audioItem;
	
	Radio6128$17(Radio6128 activity, AudioItem audioItem)
	{
		super();
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}
	
	@Override
	public final void run()
	{
		// This fallback shows the item's own title and description with no metadata. Unlike the
		// TrackInfoCallback path, playback views are refreshed before the fields change.
		this.this$0.removeDialog(3);
		this.this$0.hideLoadingIndicator();
		this.this$0.refreshPlaybackViews();
		this.this$0.trackTitle = this.val$audioItem.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$audioItem.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
