/*
 * Handles a finished track info lookup for the bound item: it closes dialog 3, drops the pending
 * task, fills the radio's track info fields and shows dialog 2.
 */
package com.mivorio.dev130378.app172387;

final class Radio32379_TrackInfoCallback implements TrackInfoCallback {

	final Radio32379 radio;
	final AudioItem item;
	
	Radio32379_TrackInfoCallback(Radio32379 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year; title and description always come from
		// the item.
		if (trackInfo != null) {
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
		} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll position is reset before dialog 2 is shown.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
