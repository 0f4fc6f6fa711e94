/*
 * Shows dialog 2 for the bound item with only its title and description, after closing dialog 3.
 */
package com.mivorio.dev130378.app172387;

final class Radio32379_TrackInfoRunnable implements Runnable {

	final Radio32379 radio;
	final AudioItem item;
	
	Radio32379_TrackInfoRunnable(Radio32379 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		// Here the pending item is cleared before the fields are filled, unlike in Radio32379_TrackInfoCallback.
		radio.trackInfoTitle = item.title;
		// Artist, album, year and the Shoutcast text are blanked here, so none of them keeps a
		// value from an earlier item.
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
