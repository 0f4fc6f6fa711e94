package com.mivorio.dev130378.app172387;

/**
 * Shows track info with only the item's title and description. Unlike the TrackInfoCallback path,
 * the pending item is cleared before the fields are filled.
 */
final class Radio12048_TrackInfoRunnable implements Runnable {
    final Radio12048 radio;
    final AudioItem item;

    Radio12048_TrackInfoRunnable(final Radio12048 radio, final AudioItem item) {
        super();

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.metadataTask = null;
        this.radio.pendingItem = null;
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
