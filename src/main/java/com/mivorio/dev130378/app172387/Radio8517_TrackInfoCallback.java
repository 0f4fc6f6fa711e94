/*
 * Puts a track info lookup's result for one audio item into Radio8517: removes dialog 3, clears
 * trackInfoTask and gettingTrackInfo, fills the track info fields and scrollY, then shows dialog
 * 2.
 */
package com.mivorio.dev130378.app172387;

final class Radio8517_TrackInfoCallback implements TrackInfoCallback {

	Radio8517_TrackInfoCallback(Radio8517 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoTitle = item.title;
		// Without a result, artist, album and year become empty strings, so dialog 2 still opens.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.description;
		this.radio.scrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.gettingTrackInfo = null;
		this.radio.showDialog(2);
	}
	final Radio8517 radio;
	final AudioItem item;
}
