/*
 * Shows dialog 2 for one audio item with no looked-up metadata. Title and description come from
 * the item, artist, album, year and shoutcast are emptied, and scrollY resets to 0.
 */
package com.mivorio.dev130378.app172387;

final class Radio8517_TrackInfoRunnable implements Runnable {

	Radio8517_TrackInfoRunnable(Radio8517 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackInfo = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.scrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	final AudioItem item;
	final Radio8517 radio;
}
