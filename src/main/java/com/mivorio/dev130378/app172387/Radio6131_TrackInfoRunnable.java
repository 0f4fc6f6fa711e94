/*
 * Removes dialog 3, clears the task and pending item, and blanks every metadata field before
 * showing dialog 2.
 */
package com.mivorio.dev130378.app172387;

/** Show track info dialog with item title and description
 */
final class Radio6131_TrackInfoRunnable implements Runnable {
	final Radio6131 radio;
	final AudioItem item;

	Radio6131_TrackInfoRunnable(Radio6131 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		// pendingTrackItem is cleared here before the fields are set, while the callback clears it
		// last.
		radio.pendingTrackItem = null;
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
