package com.mivorio.dev130378.app172387;

// Receives the result of a track info request.
final class Radio8518_TrackInfoCallback implements TrackInfoCallback {
	final Radio8518 radio;
	final AudioItem item;

	Radio8518_TrackInfoCallback(Radio8518 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.infoTitle = item.title;
		if (trackInfo != null) {
			radio.infoArtist = trackInfo.artist;
			radio.infoAlbum = trackInfo.album;
			radio.infoYear = trackInfo.year;
		}
		else {
			// No track info: initialize fields to empty
			// (so they won't be null) and proceed.
	        radio.infoArtist = "";
	        radio.infoAlbum = "";
	        radio.infoYear = "";
		}
        // Cleared on every path, because this result carries no stream info.
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
		radio.infoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
