/*
 * Shows dialog 2 with only the bound item's title and description, after removing dialog 3 and
 * clearing trackInfoTask and trackInfoItem.
 */
package com.mivorio.dev130378.app172387;

final class Radio6122_TrackInfoRunnable
    implements Runnable
{

    Radio6122_TrackInfoRunnable(Radio6122 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackTitle = item.title;
        // Artist, album, year and the Shoutcast text are blanked, so no earlier lookup's values
        // reach the dialog.
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio6122 radio;
    final AudioItem item;
}
