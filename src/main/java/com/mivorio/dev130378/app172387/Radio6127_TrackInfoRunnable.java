/*
 * Shows dialog 2 with only the item's title and description, and with artist, album, year and
 * shoutcast blank.
 */
package com.mivorio.dev130378.app172387;

final class Radio6127_TrackInfoRunnable implements Runnable {

  final Radio6127 radio;
  final AudioItem item;

  Radio6127_TrackInfoRunnable(Radio6127 activity, AudioItem item) {
    radio = activity;
    this.item = item;
  }

  @Override
  public final void run() {

    radio.removeDialog(3);
    radio.infoTask = null;
    // pendingTrackItem is cleared here before the fields are written. The callback path clears it
    // last.
    radio.pendingTrackItem = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

}
