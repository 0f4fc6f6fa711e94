/*
 * Shows dialog 2 for one audio item with no looked-up metadata. It removes dialog 3, clears
 * infoTask and pendingTrackItem, takes title and description from the item and empties the other
 * track info fields.
 */
package com.mivorio.dev130378.app172387;

final class Radio95573_TrackInfoRunnable
  implements Runnable
{
  final Radio95573 radio;
  final AudioItem item;

  Radio95573_TrackInfoRunnable(Radio95573 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    this.radio.pendingTrackItem = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    // Comes last, once all fields are set.
    this.radio.showDialog(2);
  }
}
