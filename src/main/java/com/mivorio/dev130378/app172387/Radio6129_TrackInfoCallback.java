/*
 * Writes a finished track-info lookup for one AudioItem into the owner's trackInfo fields, then
 * shows dialog 2. Dialog 3 is removed and infoTask cleared before any field changes, and the title
 * and description always come from the item.
 */
package com.mivorio.dev130378.app172387;

/**
 * The track info callback
 */
final class Radio6129_TrackInfoCallback implements TrackInfoCallback {
    final Radio6129 owner;

    final AudioItem item;

    Radio6129_TrackInfoCallback(Radio6129 radio, AudioItem item) {
        super();
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings, never null.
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
        // pendingTrackItem is cleared only after every display field has been set, immediately
        // before the dialog opens.
        owner.pendingTrackItem = null;
        owner.showDialog(2); // Track info dialog
    }
}
