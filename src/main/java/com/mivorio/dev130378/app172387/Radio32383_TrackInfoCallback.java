/*
 * Closes dialog 3 when a track info lookup ends, clears pendingTask, fills the owner's track
 * fields for the bound item and shows dialog 2.
 */
package com.mivorio.dev130378.app172387;

final class Radio32383_TrackInfoCallback implements TrackInfoCallback {

	final Radio32383 owner;
	final AudioItem item;

	Radio32383_TrackInfoCallback(Radio32383 radio,
			AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from the previous track are
		// not shown.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// trackShoutcast is blanked in both branches, whatever the result holds.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		// pendingItem is cleared here, after the fields are filled; the runnable path clears it
		// before them.
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
