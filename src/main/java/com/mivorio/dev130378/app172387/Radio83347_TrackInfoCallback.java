/*
 * Puts a track info lookup's result for one audio item into Radio83347: removes dialog 3, clears
 * currentTask and pendingTrack, fills the track info fields, then shows dialog 2.
 */
package com.mivorio.dev130378.app172387;

final class Radio83347_TrackInfoCallback implements TrackInfoCallback {
    final Radio83347 radio;
    final AudioItem item;

    Radio83347_TrackInfoCallback(Radio83347 radio, AudioItem item) {
      this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year as empty strings rather
        // than null.
        if (null != info) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrack = null;
        radio.showDialog(2);
    }
}
