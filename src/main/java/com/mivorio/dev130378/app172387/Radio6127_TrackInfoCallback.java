package com.mivorio.dev130378.app172387;

final class Radio6127_TrackInfoCallback implements TrackInfoCallback {

  final Radio6127 this$0;
  final AudioItem val$audioItem;

  Radio6127_TrackInfoCallback(Radio6127 activity, AudioItem audioitem) {
    this$0 = activity;
    val$audioItem = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    this$0.removeDialog(3);
    this$0.infoTask = null;
    this$0.trackInfoTitle = val$audioItem.title;
    // Without track info, artist, album and year become empty strings rather than null.
    if (trackinfo != null) {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$audioItem.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.pendingTrackItem = null;
    // All fields are set before showDialog(2); the Shoutcast field is always cleared here.
    this$0.showDialog(2);
  }

}
