package com.mivorio.dev130378.app172387;

final class TrackInfoFallbackTask implements Runnable {
  
  Radio6139 owner;
  private AudioItem item;

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    // Same fields as TrackInfoLoadCallback with no lookup result. Here the pending track is
    // cleared before the fields are filled.
    owner.pendingTrack = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  TrackInfoFallbackTask(Radio6139 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
}
