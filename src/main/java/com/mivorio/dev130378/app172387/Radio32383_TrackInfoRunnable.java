/*
 * Shows dialog 2 for the bound item with only its title and description, once dialog 3 is removed
 * and pendingTask and pendingItem are dropped.
 */
package com.mivorio.dev130378.app172387;

final class Radio32383_TrackInfoRunnable implements Runnable {

	final Radio32383 owner;
	final AudioItem item;

	Radio32383_TrackInfoRunnable(Radio32383 radio,
			AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		// These four fields are blanked because this path has no lookup result.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
