package com.mivorio.dev130378.app172387;

final class Radio95573_TrackInfoRunnable
  implements Runnable
{
  final Radio95573 this$0;
  final AudioItem val$item;

  Radio95573_TrackInfoRunnable(Radio95573 paramRadio95573, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio95573;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same result as a lookup with no track info. Every lookup field is blanked, and title and
    // description come from the item.
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    // The flag and fields are in place before showDialog(2).
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
