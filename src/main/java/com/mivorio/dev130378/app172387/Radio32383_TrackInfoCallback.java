package com.mivorio.dev130378.app172387;

final class Radio32383_TrackInfoCallback implements TrackInfoCallback {

	final Radio32383 owner;
	final /* synthetic */AudioItem val$item;

	Radio32383_TrackInfoCallback(Radio32383 radio32383,
			AudioItem audioitem) {
		owner = radio32383;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackTitle = val$item.title;
		// A null trackinfo blanks artist, album and year, so values from the previous track are
		// not shown.
		if (trackinfo != null) {
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackYear = trackinfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// Shoutcast text is cleared because this item's info comes from TrackInfo, not stream
		// metadata.
		owner.trackShoutcast = "";
		owner.trackDescription = val$item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
