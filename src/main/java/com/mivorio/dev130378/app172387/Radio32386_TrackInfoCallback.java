/*
 * Receives the lookup result for one AudioItem on the Radio32386 screen: it closes dialog 3,
 * clears the pending task, fills the track fields and shows dialog 2.
 */
package com.mivorio.dev130378.app172387;

final class Radio32386_TrackInfoCallback implements TrackInfoCallback {
   final Radio32386 radio;
   final AudioItem item;

   Radio32386_TrackInfoCallback(Radio32386 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      this.radio.pendingTask = null;
      this.radio.trackInfoTitle = this.item.title;
      // A null result blanks artist, album and year so values from an earlier track are not shown.
      if(info != null) {
         this.radio.trackInfoArtist = info.artist;
         this.radio.trackInfoAlbum = info.album;
         this.radio.trackInfoYear = info.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      // Always cleared on this path, since no Shoutcast data is involved.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // Each new display starts scrolled to the top.
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.pendingTrackItem = null;
      this.radio.showDialog(2);
   }
}
