package com.mivorio.dev130378.app172387;

final class Radio32381_TrackInfoRunnable implements Runnable {
   final Radio32381 this$0;
   final AudioItem val$audioItem;

   Radio32381_TrackInfoRunnable(Radio32381 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$audioItem = item;
   }

   @Override
   public final void run() {
      // This path shows only the item's title and description. Here the pending track is cleared
      // before the fields are filled, while in Radio32381_TrackInfoCallback it is cleared after.
      this.this$0.removeDialog(3);
      this.this$0.infoTask = null;
      this.this$0.pendingTrack = null;
      this.this$0.trackTitle = this.val$audioItem.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$audioItem.description;
      this.this$0.trackScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
