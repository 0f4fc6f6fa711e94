/*
 * Closes dialog 3 when a track info lookup ends, drops infoTask, fills the outer radio's track
 * info fields for the bound item and shows dialog 2.
 */
package com.mivorio.dev130378.app172387;

final class Radio6119_TrackInfoCallback implements TrackInfoCallback {

Radio6119_TrackInfoCallback(Radio6119 outer, AudioItem item) {
this.outer = outer;
this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
this.outer.removeDialog(3);
this.outer.infoTask = null;
this.outer.trackInfoTitle = this.item.title;
// A null trackInfo turns artist, album and year into empty strings.
if (trackInfo != null) {
	this.outer.trackInfoArtist = trackInfo.artist;
	this.outer.trackInfoAlbum = trackInfo.album;
	this.outer.trackInfoYear = trackInfo.year;
}
else {
	this.outer.trackInfoArtist = "";
	this.outer.trackInfoAlbum = "";
	this.outer.trackInfoYear = "";
}
this.outer.trackInfoShoutcast = "";
this.outer.trackInfoDescription = this.item.description;
this.outer.trackInfoScrollY = 0;
this.outer.showingTrackInfo = true;
// pendingTrackItem is cleared last, just before showDialog(2).
this.outer.pendingTrackItem = null;
this.outer.showDialog(2);
}

final Radio6119 outer;
final AudioItem item;
}
