package com.mivorio.dev130378.app172387;

final class Radio6122_TrackInfoCallback
    implements TrackInfoCallback
{

    Radio6122_TrackInfoCallback(Radio6122 radio6122, AudioItem audioitem)
    {
        radio = radio6122;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackTitle = item.title;
        // A null trackinfo blanks artist, album and year so values from the previous track are not
        // shown.
        if(trackinfo != null)
        {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }

    final Radio6122 radio;
    final AudioItem item;
}
