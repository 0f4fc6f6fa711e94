/*
 * A Runnable that dismisses dialog 3 on Radio32382 and shows dialog 2 with track info built only
 * from the audio item's title and description. The artist, album, year and shoutcast fields are
 * cleared.
 */
package com.mivorio.dev130378.app172387;

final class ShowTrackInfoTask implements Runnable {
	final Radio32382 parent;
	final AudioItem audioItem;

	ShowTrackInfoTask(Radio32382 radio, AudioItem audioItem) {
		parent = radio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		parent.removeDialog(3);
		// Clearing the pending task and item marks the track-info request as finished before the
		// dialog opens.
		parent.trackInfoTask = null;
		parent.trackInfoItem = null;
		
		parent.trackInfoTitle = audioItem.title;
    	parent.trackInfoArtist = "";
    	parent.trackInfoAlbum = "";
    	parent.trackInfoYear = "";
    	parent.trackInfoShoutcast = "";
    	parent.trackInfoDescription = audioItem.description;
    	parent.trackInfoScrollY = 0;
		parent.showingTrackInfo = true;
		parent.showDialog(2);
	}
}
