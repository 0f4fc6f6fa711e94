/*
 * Finishes a track info lookup for the bound item by dropping trackInfoTask, filling the track
 * fields and replacing dialog 3 with dialog 2.
 */
package com.mivorio.dev130378.app172387;

final class Radio6122_TrackInfoCallback
    implements TrackInfoCallback
{

    Radio6122_TrackInfoCallback(Radio6122 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackTitle = item.title;
        // A null trackInfo blanks artist, album and year so values from the previous track are not
        // shown.
        if(trackInfo != null)
        {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // trackShoutcast is emptied in both cases, since this path takes no Shoutcast info.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // trackInfoItem is cleared only after every field is set; the runnable clears it first.
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }

    final Radio6122 radio;
    final AudioItem item;
}
