/*
 * Handles a finished track info lookup for one item. It closes dialog 3, clears pendingTask, and
 * copies the item's title and description plus any looked-up artist, album and year into the
 * screen's fields. Only then does it open dialog 2.
 */
package com.mivorio.dev130378.app172387;

final class Radio6140_TrackInfoCallback implements TrackInfoCallback {
    final Radio6140 radio;
    final AudioItem item;

    Radio6140_TrackInfoCallback(final Radio6140 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo obtainedTrackInfo) {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.trackTitle = this.item.title;
        // A null result blanks artist, album and year so no values from an earlier track remain.
        if (obtainedTrackInfo != null) {
            this.radio.trackArtist = obtainedTrackInfo.artist;
            this.radio.trackAlbum = obtainedTrackInfo.album;
            this.radio.trackYear = obtainedTrackInfo.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        // Always emptied here, even when lookup data exists.
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) runs.
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrack = null;
        this.radio.showDialog(2);
    }
}
