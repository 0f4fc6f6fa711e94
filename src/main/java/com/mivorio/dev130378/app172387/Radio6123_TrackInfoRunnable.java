/*
 * Alternative to Radio6123_TrackInfoCallback for the Radio6123 screen: it writes the item's own
 * fields into the activity and opens dialog 2.
 */
package com.mivorio.dev130378.app172387;

/**
 * Shows dialog 2 with only the item's own title and description.
 */
final class Radio6123_TrackInfoRunnable implements Runnable {
    final Radio6123 radio;
    final AudioItem item;

    Radio6123_TrackInfoRunnable(final Radio6123 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The info task and pending item are cleared before the fields are written, whereas the
        // callback clears the item last.
        this.radio.trackInfoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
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
