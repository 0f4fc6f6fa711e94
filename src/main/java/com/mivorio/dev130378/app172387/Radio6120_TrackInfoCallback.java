/*
 * Completes a track info lookup for the bound item: dialog 3 is removed, infoTask is dropped, the
 * fields are filled from the item and the result, and dialog 2 is shown.
 */
package com.mivorio.dev130378.app172387;

final class Radio6120_TrackInfoCallback implements TrackInfoCallback {
    final Radio6120 radio;
    final AudioItem item;

    Radio6120_TrackInfoCallback(Radio6120 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // With a null trackInfo, these three fields are set to empty strings, so no earlier
        // track's values remain.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // This path never sets Shoutcast text; it is emptied in both branches.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackItem = null;
        this.radio.showDialog(2);
    }
}
