/*
 * Fills the radio's track info fields from the bound item alone and shows DIALOG_TRACK_INFO, after
 * dropping the progress dialog, the task and the pending item.
 */
package com.mivorio.dev130378.app172387;

final class Radio138777_TrackInfoRunnable implements Runnable
{
final Radio138777 radio;
final AudioItem item;

Radio138777_TrackInfoRunnable(Radio138777 activity, AudioItem item)
{
this.radio = activity;
this.item = item;
}

@Override
public final void run()
{
// Shows the same dialog as Radio138777_TrackInfoCallback would, but with the title and description only.
this.radio.removeDialog(Radio138777.DIALOG_GETTING_TRACK_INFO);
this.radio.trackInfoTask = null;
// The task and the pending item are both null before any field is written, and they are still null
// when the dialog opens.
this.radio.pendingTrackInfoItem = null;
this.radio.trackInfoTitle = this.item.title;
this.radio.trackInfoArtist = "";
this.radio.trackInfoAlbum = "";
this.radio.trackInfoYear = "";
this.radio.trackInfoShoutcast = "";
this.radio.trackInfoDescription = this.item.description;
this.radio.trackInfoScrollY = 0;
this.radio.showingTrackInfo = true;
this.radio.showDialog(Radio138777.DIALOG_TRACK_INFO);
}
}
