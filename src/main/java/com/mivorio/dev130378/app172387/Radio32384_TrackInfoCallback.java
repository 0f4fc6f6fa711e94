/*
 * Completes a track info lookup for the bound item: it removes dialog 3, calls
 * clearTrackInfoLoading, fills the track info fields and shows dialog 2.
 */
package com.mivorio.dev130378.app172387;

final class Radio32384_TrackInfoCallback implements TrackInfoCallback {
    final Radio32384 radio;
    final AudioItem item;

    Radio32384_TrackInfoCallback(Radio32384 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfoLoading();
        radio.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings.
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
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // Here refreshTrackInfoDialog follows the setting of showingTrackInfo; the runnable calls
        // it before filling any field.
        radio.refreshTrackInfoDialog();
        radio.showDialog(2);
    }
}
