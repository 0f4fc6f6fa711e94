/*
 * Fills the radio's track-info fields from the AudioItem alone, leaving artist, year, album and
 * shoutcast blank, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev130378.app172387;

final class Radio6124_TrackInfoRunnable implements Runnable {
    final Radio6124 radio;
    final AudioItem item;

    Radio6124_TrackInfoRunnable(Radio6124 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The task and trackInfoItem are cleared before the fields are set, while the callback
        // clears trackInfoItem last. Both paths leave the same state before showDialog(2).
        this.radio.trackInfoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
