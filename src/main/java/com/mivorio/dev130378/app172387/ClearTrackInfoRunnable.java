/*
 * Shows dialog 2 for an item without fetched track info. It drops dialog 3 and the pending task,
 * keeps only the item's title and description, blanks the other track fields and resets the scroll
 * position.
 */
package com.mivorio.dev130378.app172387;

final class ClearTrackInfoRunnable implements Runnable {
	private final Radio6134 activity;
	private final AudioItem item;

	ClearTrackInfoRunnable(Radio6134 receiver, AudioItem item) {
		activity = receiver;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		// Unlike TrackInfoLoadedCallback, the pending item is cleared before the fields change.
		activity.trackInfoItem = null;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
