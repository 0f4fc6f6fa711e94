/*
 * Fallback for the Radio6119 screen: it closes dialog 3, clears the info task and pending item,
 * then shows dialog 2 from the item's own fields.
 */
package com.mivorio.dev130378.app172387;

final class Radio6119_TrackInfoRunnable implements Runnable {
final Radio6119 outer;
final AudioItem item;

Radio6119_TrackInfoRunnable(Radio6119 outer, AudioItem item) {
this.outer = outer;
this.item = item;
}

@Override
public final void run() {
// All lookup fields are blanked; only the title and description come from the item.
this.outer.removeDialog(3);
this.outer.infoTask = null;
this.outer.pendingTrackItem = null;
this.outer.trackInfoTitle = this.item.title;
this.outer.trackInfoArtist = "";
this.outer.trackInfoAlbum = "";
this.outer.trackInfoYear = "";
this.outer.trackInfoShoutcast = "";
this.outer.trackInfoDescription = this.item.description;
// Resets the scroll so dialog 2 opens at the top.
this.outer.trackInfoScrollY = 0;
this.outer.showingTrackInfo = true;
this.outer.showDialog(2);
}
}
