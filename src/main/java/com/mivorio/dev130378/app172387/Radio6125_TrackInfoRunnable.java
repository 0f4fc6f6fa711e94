/*
 * Fallback that opens dialog 2 for an item with only its own title and description, after removing
 * dialog 3 and dropping currentInfoTask and pendingTrackInfoItem.
 */
package com.mivorio.dev130378.app172387;

/** 
 * Display the description for this track by itself.
 */
final class Radio6125_TrackInfoRunnable implements java.lang.Runnable {
    final Radio6125 outer;
    final AudioItem item;
	Radio6125_TrackInfoRunnable(Radio6125 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.currentInfoTask = null;
        // Artist, album and year stay empty.
        outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Every field above is assigned before showDialog(2), so the dialog is built from this
        // item's values and not an earlier one's.
        outer.showDialog(2);
	}
}
