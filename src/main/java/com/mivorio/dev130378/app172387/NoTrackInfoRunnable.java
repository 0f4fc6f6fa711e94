package com.mivorio.dev130378.app172387;

/**
 * Same field values as TrackInfoLoadedCallback with a null result, but the pending item is cleared
 * before the fields are filled.
 */
final class NoTrackInfoRunnable
        implements Runnable
{
    final Radio122041 radio;
    final AudioItem item;

    NoTrackInfoRunnable(Radio122041 radioStreamActivity, AudioItem trackBeingProcessed)
    {
        radio = radioStreamActivity;
        item = trackBeingProcessed;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.gettingTrackInfo = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
