/*
 * Shows dialog 2 for one item without lookup data. After closing dialog 3 and clearing pendingTask
 * and pendingTrack, it takes only the title and description from the item.
 */
package com.mivorio.dev130378.app172387;

final class Radio6140_TrackInfoRunnable implements Runnable {
    final Radio6140 radio;
    final AudioItem item;

    Radio6140_TrackInfoRunnable(final Radio6140 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingTrack = null;
        this.radio.trackTitle = this.item.title;
        // These are blanked so no values from a previous track show in the dialog.
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
