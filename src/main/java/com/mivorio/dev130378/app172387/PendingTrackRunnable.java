/*
 * Shows dialog 2 for an item using only its own title and description. It first closes dialog 3
 * and drops any pending track-info work, then blanks the artist, album, year and shoutcast fields
 * and resets scrolling to the top.
 */
package com.mivorio.dev130378.app172387;

final class PendingTrackRunnable implements Runnable {
    final Radio6136 radio;
    final AudioItem item;
    PendingTrackRunnable(Radio6136 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.gettingTrackInfo = null;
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
