package com.mivorio.dev130378.app172387;

final class Radio138777_TrackInfoCallback implements TrackInfoCallback
{
final Radio138777 this$0;
final AudioItem val$a;

Radio138777_TrackInfoCallback(Radio138777 activity, AudioItem item)
{
this.this$0 = activity;
this.val$a = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo)
{
// Dialog 3 is removed before dialog 2 is shown.
this.this$0.removeDialog(3);
this.this$0.trackInfoTask = null;
this.this$0.trackInfoTitle = this.val$a.title;
// When no info comes back, the fields are set to empty strings rather than null.
if (trackInfo != null)
{
this.this$0.trackInfoArtist = trackInfo.artist;
this.this$0.trackInfoAlbum = trackInfo.album;
this.this$0.trackInfoYear = trackInfo.year;
}
else
{
this.this$0.trackInfoArtist = "";
this.this$0.trackInfoAlbum = "";
this.this$0.trackInfoYear = "";
}

// Always cleared here, whatever the result.
this.this$0.trackInfoShoutcast = "";
this.this$0.trackInfoDescription = this.val$a.description;
this.this$0.trackInfoScrollY = 0;
// Set before the pending item is cleared and before the dialog is shown.
this.this$0.showingTrackInfo = true;
this.this$0.pendingTrackInfoItem = null;
this.this$0.showDialog(2);
}
}
