/*
 * Finishes a track info lookup for the bound item. It closes dialog 3, drops infoTask, copies
 * title and description from the item and artist, album and year from the result, then shows
 * dialog 2.
 */
package com.mivorio.dev130378.app172387;

final class Radio32381_TrackInfoCallback implements TrackInfoCallback {
   final Radio32381 radio;
   final AudioItem item;

   Radio32381_TrackInfoCallback(Radio32381 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      this.radio.infoTask = null;
      this.radio.trackTitle = this.item.title;
      // A null result gives empty artist, album and year. The item must be non-null, since its
      // title is read without a check.
      if(trackInfo == null) {
         this.radio.trackArtist = "";
         this.radio.trackAlbum = "";
         this.radio.trackYear = "";
      } else {
         this.radio.trackArtist = trackInfo.artist;
         this.radio.trackAlbum = trackInfo.album;
         this.radio.trackYear = trackInfo.year;
      }

      this.radio.trackShoutcast = "";
      this.radio.trackDescription = this.item.description;
      // The scroll position is reset and showingTrackInfo is set before dialog 2 is shown; dialog 3
      // has already been removed.
      this.radio.trackScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.pendingTrack = null;
      this.radio.showDialog(2);
   }
}
