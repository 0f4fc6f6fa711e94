/*
 * Copies a finished track-info lookup for one AudioItem into the radio's info fields (infoTitle,
 * infoArtist and the rest), then shows dialog 2. This happens after dialog 3 is removed and
 * infoTask is cleared.
 */
package com.mivorio.dev130378.app172387;

final class Radio6130_TrackInfoCallback implements TrackInfoCallback {
    final Radio6130 radio;
    final AudioItem item;

    Radio6130_TrackInfoCallback(Radio6130 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.infoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings, while the title and
        // description still come from the item.
        if (trackInfo != null) {
            radio.infoArtist = trackInfo.artist;
            radio.infoAlbum = trackInfo.album;
            radio.infoYear = trackInfo.year;
        } else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = this.item.description;
        radio.infoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
