/*
 * A TrackInfoCallback that dismisses dialog 3, fills Radio32382's track-info fields and shows
 * dialog 2. The title and description always come from the audio item, and artist, album and year
 * come from the callback's result.
 */
package com.mivorio.dev130378.app172387;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
    final Radio32382 parent;
    final AudioItem audioItem;

    TrackInfoCallbackHandler(Radio32382 radio, AudioItem audioItem) {
    	parent = radio;
    	this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	parent.removeDialog(3);
		parent.trackInfoTask = null;
    	parent.trackInfoTitle = audioItem.title;
		// A null result leaves artist, album and year empty instead of failing.
		if (trackInfo != null) {
	    	parent.trackInfoArtist = trackInfo.artist;
	    	parent.trackInfoAlbum = trackInfo.album;
	    	parent.trackInfoYear = trackInfo.year;
		} else {
	    	parent.trackInfoArtist = "";
	    	parent.trackInfoAlbum = "";
	    	parent.trackInfoYear = "";
		}
    	parent.trackInfoShoutcast = "";
    	parent.trackInfoDescription = audioItem.description;
    	parent.trackInfoScrollY = 0;
		parent.showingTrackInfo = true;
		parent.trackInfoItem = null;
		parent.showDialog(2);
    }
}
