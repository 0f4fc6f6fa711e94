package com.mivorio.dev130378.app172387;

final class Radio32383$16 implements TrackInfoListener {

	final Radio32383 owner;
	final /* synthetic */AudioItem val$item;

	Radio32383$16(Radio32383 radio32383,
			AudioItem audioitem) {
		owner = radio32383;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Radio32383.resetTrackInfoState(owner);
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
		Radio32383.updateTrackInfoDisplay(owner);
		owner.trackInfoShowing = true;
		Radio32383.prepareTrackInfoDisplay(owner);
		owner.showDialog(2);
	}
}
