package com.mivorio.dev130378.app172387;

final class Radio138777_TrackInfoCallback implements TrackInfoCallback
{
final Radio138777 radio;
final AudioItem item;

Radio138777_TrackInfoCallback(Radio138777 activity, AudioItem item)
{
this.radio = activity;
this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo)
{
// The progress dialog is removed before the track info dialog is shown.
this.radio.removeDialog(Radio138777.DIALOG_GETTING_TRACK_INFO);
this.radio.trackInfoTask = null;
this.radio.trackInfoTitle = this.item.title;
// When no info comes back, the fields are set to empty strings rather than null.
if (trackInfo != null)
{
this.radio.trackInfoArtist = trackInfo.artist;
this.radio.trackInfoAlbum = trackInfo.album;
this.radio.trackInfoYear = trackInfo.year;
}
else
{
this.radio.trackInfoArtist = "";
this.radio.trackInfoAlbum = "";
this.radio.trackInfoYear = "";
}

// Always cleared here, whatever the result.
this.radio.trackInfoShoutcast = "";
this.radio.trackInfoDescription = this.item.description;
this.radio.trackInfoScrollY = 0;
// Set before the pending item is cleared and before the dialog is shown.
this.radio.showingTrackInfo = true;
this.radio.pendingTrackInfoItem = null;
this.radio.showDialog(Radio138777.DIALOG_TRACK_INFO);
}
}
