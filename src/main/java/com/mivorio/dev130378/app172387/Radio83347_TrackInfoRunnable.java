/*
 * Fills Radio83347's track info fields for one audio item and shows dialog 2, after removing
 * dialog 3 and clearing currentTask and pendingTrack.
 */
package com.mivorio.dev130378.app172387;

/**
 * Same display as Radio83347_TrackInfoCallback but without metadata: only the title and description come from the
 * item.
 */
final class Radio83347_TrackInfoRunnable implements Runnable {
    final Radio83347 radio;
    final AudioItem item;

    Radio83347_TrackInfoRunnable(Radio83347 radio, AudioItem item) {
      this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Resets the scroll position kept for the previous item to 0.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Shown only after every field is set.
        radio.showDialog(2);
    }
}
