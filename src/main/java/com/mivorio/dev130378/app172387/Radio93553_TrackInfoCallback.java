/*
 * Puts a track info lookup's result for one audio item into Radio93553: removes dialog 3, clears
 * pendingTask and later pendingTrack, fills the track info fields, then shows dialog 2.
 */
package com.mivorio.dev130378.app172387;

final class Radio93553_TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio93553 outer;
    final AudioItem m_audioItem;
    
    Radio93553_TrackInfoCallback(Radio93553 radio, AudioItem item)
    {
        super();
        outer = radio;
        m_audioItem = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = m_audioItem.title;
        // A null result gives empty artist, album and year instead of null, and dialog 2 is shown
        // all the same.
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
        outer.trackInfoDescription = m_audioItem.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrack = null;
        outer.showDialog(2);		

	}

}
