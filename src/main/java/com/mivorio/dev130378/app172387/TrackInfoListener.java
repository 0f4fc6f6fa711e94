/*
 * Fills Radio6136's track-info fields from a finished lookup and opens dialog 2. Title and
 * description always come from the item, and shoutcast text is cleared.
 */
package com.mivorio.dev130378.app172387;

final class TrackInfoListener implements TrackInfoCallback {
    final Radio6136 radio;
    final AudioItem item;
    TrackInfoListener(Radio6136 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is dismissed and the finished task dropped first.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result is not an error here: artist, album and year are blanked and the dialog
        // still opens.
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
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
        radio.gettingTrackInfo = null;
        radio.showDialog(2);
    }
}
