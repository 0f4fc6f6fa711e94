/*
 * Fills the radio's trackInfo fields from one AudioItem and its TrackInfo, then shows dialog 2,
 * after removing dialog 3 and clearing infoTask.
 */
package com.mivorio.dev130378.app172387;

/** Callback that shows the retrieved track info in a dialog
 */
final class Radio6131_TrackInfoCallback implements TrackInfoCallback {
	final Radio6131 radio;
	final AudioItem item;

	Radio6131_TrackInfoCallback(Radio6131 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		// When trackInfo is null, artist, album and year are blanked rather than kept from an
		// earlier lookup.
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
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}
}
