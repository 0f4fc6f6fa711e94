/*
 * Shows dialog 2 with only the bound item's title and description, after removing dialog 3 and
 * dropping infoTask and pendingTrackItem.
 */
package com.mivorio.dev130378.app172387;

final class Radio32380_TrackInfoRunnable
implements Runnable
{
    final Radio32380 outer;
    final AudioItem audioItem;
    
    Radio32380_TrackInfoRunnable(Radio32380 radio, AudioItem item)
    {
        outer = radio;
        audioItem = item;
    }

    @Override
    public final void run()
    {
            outer.removeDialog(3);
            outer.infoTask = null;
            outer.pendingTrackItem = null;
            outer.trackInfoTitle = audioItem.title;
            // Artist, album, year and the Shoutcast text are set to empty strings, so none of them
            // carries over from an earlier lookup.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = audioItem.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
    }
}
