package com.mivorio.dev130378.app172387;

final class Radio6127_TrackInfoRunnable implements Runnable {

  final Radio6127 this$0;
  final AudioItem val$audioItem;

  Radio6127_TrackInfoRunnable(Radio6127 activity, AudioItem audioitem) {
    this$0 = activity;
    val$audioItem = audioitem;
  }

  @Override
  public final void run() {

    this$0.removeDialog(3);
    this$0.infoTask = null;
    this$0.pendingTrackItem = null;
    this$0.trackInfoTitle = val$audioItem.title;
    // Only the item's own title and description are shown. The rest are blanked so values from an
    // earlier item are not kept.
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$audioItem.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

}
