/*
 * Turns a finished track-info lookup for one AudioItem into the radio's display fields and shows
 * dialog 2. The title and description always come from the item, whatever the lookup returned.
 */
package com.mivorio.dev130378.app172387;

final class Radio6126_TrackInfoCallback implements TrackInfoCallback {
    final Radio6126 radio;
    final AudioItem item;

    Radio6126_TrackInfoCallback(Radio6126 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        radio.removeDialog(3);

        radio.trackInfoTask = null;

        radio.trackInfoTitle = item.title;

        // When info is null, artist, album and year are set to empty strings instead of being left
        // as they were.
        if (info != null) {

            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else {

            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;

        radio.trackInfoItem = null;

        radio.showDialog(2);
    }
}
