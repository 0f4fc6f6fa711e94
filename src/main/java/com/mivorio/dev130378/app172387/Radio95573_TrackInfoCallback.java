/*
 * Puts a track info lookup's result for one audio item into Radio95573: removes dialog 3, clears
 * infoTask and pendingTrackItem, fills the track info fields and resets the scroll offset, then
 * shows dialog 2.
 */
package com.mivorio.dev130378.app172387;

final class Radio95573_TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio95573 radio;
  final AudioItem item;

  Radio95573_TrackInfoCallback(Radio95573 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    this.radio.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings, not null, and dialog 2 still
    // opens.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.pendingTrackItem = null;
    this.radio.showDialog(2);
  }
}
