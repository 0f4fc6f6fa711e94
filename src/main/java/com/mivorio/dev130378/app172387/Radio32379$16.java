package com.mivorio.dev130378.app172387;

final class Radio32379$16 implements TrackInfoCallback {

	final Radio32379 radio;
	final AudioItem item;
	
	Radio32379$16(Radio32379 radio32379, AudioItem audioitem) {
		radio = radio32379;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		// With no track info, the fields are set to empty strings so values from an earlier track
		// never show.
		if (trackinfo != null) {
				radio.trackInfoArtist = trackinfo.artist;
				radio.trackInfoAlbum = trackinfo.album;
				radio.trackInfoYear = trackinfo.year;
		} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
		}
		// Cleared because this path has no Shoutcast data.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The view is filled before dialog 2 is shown.
		radio.updateTrackInfoView();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
