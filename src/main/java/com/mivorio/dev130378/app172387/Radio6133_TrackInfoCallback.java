package com.mivorio.dev130378.app172387;

final class Radio6133_TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio6133 radio;
    final AudioItem item;

	Radio6133_TrackInfoCallback(final Radio6133 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

	/**
	 * A null trackInfo leaves artist, album and year as empty strings. The title and description
	 * always come from the item, and dialog 2 is shown only after the view is refreshed.
	 */
	@Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.pendingLoader = null;
        radio.trackInfoTitle = item.title;
        if(trackInfo != null)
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
        radio.infoItem = null;
        radio.showDialog(2);
    }
}
