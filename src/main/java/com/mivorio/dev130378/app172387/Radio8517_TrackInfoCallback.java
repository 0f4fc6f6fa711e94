package com.mivorio.dev130378.app172387;

final class Radio8517_TrackInfoCallback implements TrackInfoCallback {

	Radio8517_TrackInfoCallback(Radio8517 arg1, AudioItem arg2) {
		this$0 = arg1;
		val$item = arg2;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = val$item.title;
		// A null result clears artist, album and year so the dialog never shows values left from
		// an earlier track.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here, whatever the result.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		this.this$0.scrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.gettingTrackInfo = null;
		// Dialog 3 is removed first and dialog 2 shown last, after all fields are set.
		this.this$0.showDialog(2);
	}
	final Radio8517 this$0;
	final AudioItem val$item;
}
