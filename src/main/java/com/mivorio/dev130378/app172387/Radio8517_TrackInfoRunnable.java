package com.mivorio.dev130378.app172387;

final class Radio8517_TrackInfoRunnable implements Runnable {

	Radio8517_TrackInfoRunnable(Radio8517 arg1, AudioItem arg2) {
		this$0 = arg1;
		val$item = arg2;
	}
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfo = null;
		// Only title and description come from the item; the other fields are cleared so nothing
		// from a previous lookup remains.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.scrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	final AudioItem val$item;
	final Radio8517 this$0;
}
