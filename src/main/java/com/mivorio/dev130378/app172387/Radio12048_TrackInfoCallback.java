/*
 * Fills a Radio12048's track-info fields for one AudioItem from a lookup's result, taking the
 * title and description from the item, then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev130378.app172387;

final class Radio12048_TrackInfoCallback implements TrackInfoCallback {
    final Radio12048 radio;
    final AudioItem item;

    Radio12048_TrackInfoCallback(final Radio12048 radio, final AudioItem item) {
        super();

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.metadataTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null info blanks artist, album and year, so values left from an earlier track are not
        // shown.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The scroll position goes back to 0 for each new track.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
    }
}
