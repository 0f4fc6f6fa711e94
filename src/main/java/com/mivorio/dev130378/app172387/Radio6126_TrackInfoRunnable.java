/*
 * Shows dialog 2 using only the AudioItem's title and description. Artist, album, year and
 * shoutcast are blanked, and dialog 3 is removed first.
 */
package com.mivorio.dev130378.app172387;

final class Radio6126_TrackInfoRunnable implements Runnable {
    final Radio6126 radio;
    final AudioItem item;

    Radio6126_TrackInfoRunnable(Radio6126 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);

        // Both trackInfoTask and trackInfoItem are cleared before any display field is written.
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
