/*
 * Closes dialog 3 on the given Radio6121 and opens dialog 2 with only the item's title and
 * description filled in, blanking every other track field and resetting the scroll position.
 */
package com.mivorio.dev130378.app172387;

final class EmptyTrackInfoRunnable implements Runnable {
	
	final Radio6121 radio;
	final AudioItem item;

	EmptyTrackInfoRunnable(Radio6121 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoLoadTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
