/*
 * Fills the Radio6138 track info fields for one audio item without looked-up metadata, then shows
 * dialog 2. Dialog 3 is removed, the pending task and item are cleared, and artist, album, year
 * and shoutcast become empty.
 */
package com.mivorio.dev130378.app172387;

final class Radio6138_TrackInfoRunnable implements Runnable {
    final Radio6138 radio;
    final AudioItem item;

    Radio6138_TrackInfoRunnable(Radio6138 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Resets the scroll position kept for the previous item to 0.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // Comes last, after every field is set.
        this.radio.showDialog(2);
    }
}
