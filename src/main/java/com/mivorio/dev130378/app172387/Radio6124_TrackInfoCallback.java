/*
 * Handles a finished track-info lookup for one AudioItem by copying the results into the radio's
 * trackInfo fields and then showing dialog 2. The item supplies the title and description, and the
 * TrackInfo supplies the artist, year and album.
 */
package com.mivorio.dev130378.app172387;

final class Radio6124_TrackInfoCallback implements TrackInfoCallback {
    final Radio6124 radio;
    final AudioItem item;

    Radio6124_TrackInfoCallback(Radio6124 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null trackInfo sets artist, year and album to empty strings, so values from an earlier
        // lookup are not kept.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoYear = trackInfo.year;
            this.radio.trackInfoAlbum = trackInfo.album;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoAlbum = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
