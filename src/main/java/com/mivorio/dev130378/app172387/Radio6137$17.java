package com.mivorio.dev130378.app172387;

/**
 * Same as the track-info callback, but artist, album, year and Shoutcast are always blank.
 */
final class Radio6137$17 implements Runnable {
    final AudioItem item;
    final Radio6137 radio;

    Radio6137$17(Radio6137 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio6137.resetTrackInfoState(radio);
        // Unlike the track-info callback, prepare runs here before the fields are set.
        Radio6137.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio6137.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
