package com.mivorio.dev130378.app172387;

final class Radio32387_TrackInfoRunnable
	implements Runnable
{
	final Radio32387 this$0;
	final AudioItem finalItem;

	Radio32387_TrackInfoRunnable(Radio32387 tmpThis, AudioItem item)
	{
		this.this$0 = tmpThis;
		this.finalItem = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is the busy dialog, dialog 2 the track info dialog
		this.this$0.removeDialog(3);
		// Shows the track info dialog with only the item's title and description, and every other
		// field blank.
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrack = null;
		this.this$0.trackInfoTitle = this.finalItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.finalItem.description;
		this.this$0.trackInfoScrollY = 0;
		// The flag is set before showDialog(2), as in the callback path.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
