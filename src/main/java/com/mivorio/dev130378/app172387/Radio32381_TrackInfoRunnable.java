package com.mivorio.dev130378.app172387;

final class Radio32381_TrackInfoRunnable implements Runnable {
   final Radio32381 radio;
   final AudioItem item;

   Radio32381_TrackInfoRunnable(Radio32381 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // This path shows only the item's title and description. Here the pending track is cleared
      // before the fields are filled, while in Radio32381_TrackInfoCallback it is cleared after.
      this.radio.removeDialog(3);
      this.radio.infoTask = null;
      this.radio.pendingTrack = null;
      this.radio.trackTitle = this.item.title;
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
      this.radio.trackShoutcast = "";
      this.radio.trackDescription = this.item.description;
      this.radio.trackScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
