/*
 * Fallback for the Radio32386 screen: it closes dialog 3, clears the pending task and item, and
 * shows dialog 2 with the item's own title and description.
 */
package com.mivorio.dev130378.app172387;

final class Radio32386_TrackInfoRunnable implements Runnable {
   final Radio32386 radio;
   final AudioItem item;

   Radio32386_TrackInfoRunnable(Radio32386 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.pendingTask = null;
      this.radio.pendingTrackItem = null;
      this.radio.trackInfoTitle = this.item.title;
      // Blanked so the previous track's values do not remain.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
