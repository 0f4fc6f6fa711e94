/*
 * Copies a finished track-info lookup for one AudioItem into the radio's trackInfo fields and then
 * shows dialog 2. Dialog 3 is removed and pendingTrackInfoLoader cleared before any field is
 * written, and the title and description always come from the item.
 */
package com.mivorio.dev130378.app172387;

final class Radio6137_TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Radio6137 radio;

    Radio6137_TrackInfoCallback(Radio6137 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.pendingTrackInfoLoader = null;
        radio.trackInfoTitle = item.title;
        // When trackInfo is null, artist, album and year are set to empty strings, so the dialog
        // fields are never left from a previous lookup.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The pending item is cleared after the fields are filled, just before showDialog(2).
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
