package com.mivorio.dev130378.app172387;

/**
 * Fills the activity's track info fields from a lookup, then shows them.
 */
final class TrackInfoLoadedCallback
        implements TrackInfoCallback
{
    final Radio122041 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio122041 radioStreamActivity, AudioItem trackBeingProcessed)
    {
        radio = radioStreamActivity;
        item = trackBeingProcessed;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, never null.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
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
