/*
 * Completes a track info lookup for the bound item: dialog 3 is removed, infoTask is dropped, the
 * fields are filled from the item and the result, and dialog 2 is shown.
 */
package com.mivorio.dev130378.app172387;

final class Radio32380_TrackInfoCallback
implements TrackInfoCallback
{
    final Radio32380 outer;
    final AudioItem audioItem;
    
    Radio32380_TrackInfoCallback(Radio32380 radio, AudioItem item)
    {
        outer = radio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
            outer.removeDialog(3);
            outer.infoTask = null;
            outer.trackInfoTitle = audioItem.title;
            // With a null trackInfo, artist, album and year become empty strings rather than
            // keeping the previous track's text.
            if(trackInfo != null)
            {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = audioItem.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            // pendingTrackItem is cleared only after showingTrackInfo is set, which is the reverse
            // of the runnable path.
            outer.pendingTrackItem = null;
            outer.showDialog(2);
    }
}
