package com.mivorio.dev130378.app172387;

/**
 * Same steps as TrackInfoReadyCallback but with no track data, so artist, album and year are
 * always empty. Here the pending item is cleared before the fields are set.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio32385 radio;
    final AudioItem item;
    ShowTrackInfoRunnable(Radio32385 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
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
