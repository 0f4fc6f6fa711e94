/*
 * Copies a finished track-info lookup for one AudioItem into the radio's trackInfo fields and then
 * shows dialog 2. The title and description come from the item, and artist, album and year come
 * from the lookup.
 */
package com.mivorio.dev130378.app172387;

final class Radio6127_TrackInfoCallback implements TrackInfoCallback {

  final Radio6127 radio;
  final AudioItem item;

  Radio6127_TrackInfoCallback(Radio6127 activity, AudioItem item) {
    radio = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.infoTask = null;
    radio.trackInfoTitle = item.title;
    // A null trackInfo blanks artist, album and year with empty strings rather than leaving stale
    // values.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.pendingTrackItem = null;
    radio.showDialog(2);
  }

}
