/*
 * Fills Radio32385's track-info fields when a TrackInfo lookup finishes, then replaces dialog 3
 * with dialog 2. The title and description come from the item, while artist, album and year come
 * from the track.
 */
package com.mivorio.dev130378.app172387;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio32385 radio;
    final AudioItem item;

    TrackInfoReadyCallback(Radio32385 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null track still opens the dialog, with empty artist, album and year.
        if (track != null) {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The pending item is cleared only after every field has been set, unlike
        // ShowTrackInfoRunnable.
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
