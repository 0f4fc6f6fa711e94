package com.mivorio.dev130378.app172387;

final class Radio95573_TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio95573 this$0;
  final AudioItem val$item;

  Radio95573_TrackInfoCallback(Radio95573 paramRadio95573, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio95573;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Title and description always come from the item, and the shoutcast field is always cleared.
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // Without track info, artist, album and year become empty strings so values from an earlier
    // track never show. All fields are set before showDialog(2).
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingTrackItem = null;
    this.this$0.showDialog(2);
  }
}
