/*
 * Closes dialog 3 and clears the load task and the pending item. Then fills the Radio6135
 * track-info fields from only the item's title and description, blanks artist, album, year and
 * shoutcast, and opens dialog 2.
 */
package com.mivorio.dev130378.app172387;

final class TrackInfoFallback implements Runnable {
    private final Radio6135 radio;
    private final AudioItem item;

    TrackInfoFallback(final Radio6135 radio,
                      final AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.loadTask = null;
        // Unlike TrackInfoReceiver, the pending item is cleared before the fields are set.
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll is reset to 0 so that an earlier scroll position does not carry over.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
