package com.mivorio.dev130378.app172387;

final class Radio32381_TrackInfoCallback implements TrackInfoCallback {
   final Radio32381 this$0;
   final AudioItem val$audioItem;

   Radio32381_TrackInfoCallback(Radio32381 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.infoTask = null;
      this.this$0.trackTitle = this.val$audioItem.title;
      // A null result still opens the dialog with artist, album and year blank, so the item's
      // title and description always show.
      if(trackInfo == null) {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackYear = "";
      } else {
         this.this$0.trackArtist = trackInfo.artist;
         this.this$0.trackAlbum = trackInfo.album;
         this.this$0.trackYear = trackInfo.year;
      }

      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$audioItem.description;
      // The scroll position is reset and showingTrackInfo is set before dialog 2 is shown; dialog 3
      // has already been removed.
      this.this$0.trackScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.pendingTrack = null;
      this.this$0.showDialog(2);
   }
}
