/*
 * Shows dialog 2 for one audio item with no looked-up metadata, after removing dialog 3 and
 * clearing pendingTask and pendingItem. The info fields take the item's title and description, and
 * the rest become empty.
 */
package com.mivorio.dev130378.app172387;

final class Radio8518_TrackInfoRunnable implements Runnable {
	final Radio8518 radio;
	final AudioItem item;
	
	Radio8518_TrackInfoRunnable(Radio8518 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.infoTitle = item.title;
        // Unlike the track-info callback, this path clears pendingItem before the fields
        // are set.
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
		radio.infoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
