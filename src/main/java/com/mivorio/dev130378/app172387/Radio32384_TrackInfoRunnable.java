/*
 * Shows dialog 2 with only the bound item's title and description, after removing dialog 3 and
 * calling clearTrackInfoLoading and refreshTrackInfoDialog.
 */
package com.mivorio.dev130378.app172387;

final class Radio32384_TrackInfoRunnable implements Runnable {
    final Radio32384 radio;
    final AudioItem item;

    Radio32384_TrackInfoRunnable(Radio32384 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoLoading();
        radio.refreshTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        // Four fields are blanked, as this path has no lookup result; updateTrackInfoViews runs
        // once all of them are set.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
