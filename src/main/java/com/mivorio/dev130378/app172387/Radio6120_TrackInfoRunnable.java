/*
 * Fallback display for the Radio6120 screen: it closes dialog 3, clears the info task and pending
 * track item, and shows dialog 2 with only the item's title and description.
 */
package com.mivorio.dev130378.app172387;

final class Radio6120_TrackInfoRunnable implements Runnable {
    final Radio6120 radio;
    final AudioItem item;

    Radio6120_TrackInfoRunnable(Radio6120 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast text are blanked so no earlier track's values remain.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
