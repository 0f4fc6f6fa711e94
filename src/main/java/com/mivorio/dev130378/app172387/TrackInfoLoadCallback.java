package com.mivorio.dev130378.app172387;

/**
 * Fills the radio's track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {

	final Radio6121 radio;
	final AudioItem item;

	TrackInfoLoadCallback(Radio6121 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.infoLoadTask = null;
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank rather than stale.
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
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}

}
