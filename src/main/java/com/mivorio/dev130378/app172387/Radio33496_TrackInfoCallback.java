/*
 * Fills the Radio33496 track-info fields for one item when a track lookup returns, then removes
 * dialog 3 and shows dialog 2. A null track leaves artist, album and year as empty strings. The
 * title and description always come from the item, and the stream field is cleared.
 */
package com.mivorio.dev130378.app172387;

final class Radio33496_TrackInfoCallback implements TrackInfoCallback {
	final Radio33496 radio;
	final AudioItem item;

	Radio33496_TrackInfoCallback(Radio33496 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoTitle = this.item.title;
		if (track != null) {
			this.radio.trackInfoArtist = track.artist;
			this.radio.trackInfoAlbum = track.album;
			this.radio.trackInfoYear = track.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.trackInfoItem = null;
		this.radio.showDialog(2);
	}
}
