/*
 * Takes a TrackInfo result and shows it in dialog 2 of whichever screen built the callback, after
 * closing dialog 3. Each constructor sets exactly one of radio and owner, and owner takes priority
 * when non-null. A null TrackInfo blanks artist, album and year, while title and description come
 * from the item and the shoutcast field is cleared. Both paths drop the pending task and item
 * references before the dialog opens.
 */
package com.mivorio.dev130378.app172387;

final class TrackInfoLoadCallback implements TrackInfoCallback {

	final Radio6121 radio;
	final Radio6139 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Radio6121 radio, AudioItem item) {
		this.radio = radio;
		this.owner = null;
		this.item = item;
	}

	TrackInfoLoadCallback(Radio6139 owner, AudioItem item) {
		this.radio = null;
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		if (owner != null) {
			// The task is dropped before the track fields are filled and the pending item
			// afterwards, before showDialog(2).
			owner.removeDialog(3);
			owner.trackInfoTask = null;
			owner.trackInfoTitle = item.title;
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.pendingTrack = null;
			owner.showDialog(2);
			return;
		}
		// Only reached through the Radio6121 constructor, where radio is set.
		radio.removeDialog(3);
		radio.infoLoadTask = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}

}
