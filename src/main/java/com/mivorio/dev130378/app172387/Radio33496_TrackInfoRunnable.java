/*
 * Shows track info for one item using only its title and description, with artist, album, year and
 * stream fields left empty. It then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev130378.app172387;

final class Radio33496_TrackInfoRunnable implements Runnable {
	final Radio33496 radio;
	final AudioItem item;

	Radio33496_TrackInfoRunnable(Radio33496 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		// Unlike the callback, the request is cleared before the fields are set.
		this.radio.trackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
