/*
 * Shows dialog 2 using just the item's title and description. Artist, album, year and shoutcast
 * are set to empty strings.
 */
package com.mivorio.dev130378.app172387;

final class Radio6129_TrackInfoRunnable implements Runnable {
    final Radio6129 owner;

    final AudioItem item;

    Radio6129_TrackInfoRunnable(Radio6129 radio, AudioItem item) {
        super();
        owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        // The pending item is cleared before the fields are written, which is the opposite order
        // from the callback path.
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);  // Track info dialog
    }
}
