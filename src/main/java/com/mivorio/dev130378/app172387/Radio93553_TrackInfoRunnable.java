/*
 * Shows dialog 2 for one audio item with no looked-up metadata. It removes dialog 3, clears
 * pendingTask and pendingTrack, takes title and description from the item and empties artist,
 * album, year and shoutcast.
 */
package com.mivorio.dev130378.app172387;

final class Radio93553_TrackInfoRunnable
    implements Runnable
{

    final Radio93553 outer;
    final AudioItem m_audioItem;
    
    Radio93553_TrackInfoRunnable(Radio93553 radio, AudioItem item)
    {
        super();
        outer = radio;
        m_audioItem = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingTrack = null;
        outer.trackInfoTitle = m_audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = m_audioItem.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Called after every field is set.
        outer.showDialog(2);
    }
}
