/*
 * Runs when a track info lookup ends. Dialog 3 is removed and trackInfoTask is dropped before the
 * fields are written, and trackInfoItem is cleared last, before dialog 2 opens.
 */
package com.mivorio.dev130378.app172387;

/**
 * Fills radio's track info fields for item and shows dialog 2.
 */
final class Radio6123_TrackInfoCallback implements TrackInfoCallback {
    final Radio6123 radio;
    final AudioItem item;

    Radio6123_TrackInfoCallback(final Radio6123 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = item.title;
        // A null trackInfo gives empty artist, album and year. Title and description always come
        // from item, which must be non-null.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Shoutcast text is emptied in both branches.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
