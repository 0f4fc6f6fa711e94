package com.mivorio.dev130378.app172387;

final class Radio138777_TrackInfoRunnable implements Runnable
{
final Radio138777 this$0;
final AudioItem val$a;

Radio138777_TrackInfoRunnable(Radio138777 activity, AudioItem item)
{
this.this$0 = activity;
this.val$a = item;
}

@Override
public final void run()
{
// Shows the same dialog as Radio138777_TrackInfoCallback would, but with the title and description only.
this.this$0.removeDialog(3);
this.this$0.trackInfoTask = null;
this.this$0.pendingTrackInfoItem = null;
this.this$0.trackInfoTitle = this.val$a.title;
// The artist, album, year and shoutcast fields are cleared so values from an earlier item are not
// shown.
this.this$0.trackInfoArtist = "";
this.this$0.trackInfoAlbum = "";
this.this$0.trackInfoYear = "";
this.this$0.trackInfoShoutcast = "";
this.this$0.trackInfoDescription = this.val$a.description;
this.this$0.trackInfoScrollY = 0;
this.this$0.showingTrackInfo = true;
this.this$0.showDialog(2);
}
}
