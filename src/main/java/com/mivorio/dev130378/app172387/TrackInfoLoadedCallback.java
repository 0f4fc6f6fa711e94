/*
 * Fills the track-info fields of the screen it was built for from a TrackInfo result and the
 * track's AudioItem, then closes dialog 3 and opens dialog 2. Each constructor sets exactly one of
 * radio and activity, and onTrackInfo checks activity first.
 */
package com.mivorio.dev130378.app172387;

final class TrackInfoLoadedCallback
        implements TrackInfoCallback
{
    final Radio122041 radio;
    final Radio6134 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio122041 radioStreamActivity, AudioItem trackBeingProcessed)
    {
        radio = radioStreamActivity;
        activity = null;
        item = trackBeingProcessed;
    }

    TrackInfoLoadedCallback(Radio6134 receiver, AudioItem item)
    {
        radio = null;
        activity = receiver;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        if (activity != null)
        {
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.trackTitle = item.title;
            // A null result leaves artist, album and year as empty strings rather than null;
            // shoutcast is always cleared and the scroll position reset to the top.
            if (trackInfo != null)
            {
                activity.trackArtist = trackInfo.artist;
                activity.trackAlbum = trackInfo.album;
                activity.trackYear = trackInfo.year;
            } else
            {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
            }
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            // This path clears trackInfoItem, while the radio path below clears gettingTrackInfo;
            // either way the pending item is released only after the fields are filled, just
            // before the dialog opens.
            activity.trackInfoItem = null;
            activity.showDialog(2);
            return;
        }
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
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
