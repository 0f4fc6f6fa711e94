/*
 * Shows dialog 2 with just the item's title and description after removing dialog 3. Artist,
 * album, year and shoutcast are all left empty.
 */
package com.mivorio.dev130378.app172387;

final class Radio6137_TrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio6137 radio;

    Radio6137_TrackInfoRunnable(Radio6137 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the loader reference is dropped before any display field is
        // touched.
        radio.removeDialog(3);
        radio.pendingTrackInfoLoader = null;
        // Unlike the track-info callback, the pending item is cleared here before the fields are set.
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
