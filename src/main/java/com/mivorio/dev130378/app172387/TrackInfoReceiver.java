/*
 * Callback for a TrackInfo lookup on one AudioItem. It holds the Radio6135 and the item passed at
 * construction and writes the result straight into the activity's fields.
 */
package com.mivorio.dev130378.app172387;

/**
 * Closes dialog 3, drops the finished task, fills the Radio6135 track-info fields from the item and
 * the TrackInfo, then opens dialog 2.
 */
final class TrackInfoReceiver implements TrackInfoCallback {
    private final Radio6135 radio;
    private final AudioItem item;

    TrackInfoReceiver(final Radio6135 radio,
                      final AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti)
    {
        radio.removeDialog(3);
        radio.loadTask = null;
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still opens dialog 2, but artist, album and year are blank, so only the
        // item's title and description show.
        if (ti != null)
        {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // pendingTrackItem is cleared only after every field is filled.
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
