package com.mivorio.dev130378.app172387;

// track info lookup result
final class Radio6138_TrackInfoCallback implements TrackInfoCallback {
    final Radio6138 radio;
    final AudioItem item;

    Radio6138_TrackInfoCallback(Radio6138 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    /**
     * Fills the track info fields and resets the scroll position before showDialog(2), so the
     * dialog opens with this item's text.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // With no lookup result, artist, album and year become empty strings. The shoutcast field
        // is cleared in both cases.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackItem = null;
        this.radio.showDialog(2);
    }
}
