package com.mivorio.dev130378.app172387;

/**
 * The track info callback
 */
final class Radio6129_TrackInfoCallback implements TrackInfoCallback {
    final Radio6129 owner;

    final AudioItem val$item;

    Radio6129_TrackInfoCallback(Radio6129 radio6129, AudioItem audioitem) {
        super();
        owner = radio6129;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the track info dialog (2) is shown.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = val$item.title;
        // A null trackinfo leaves artist, album and year as empty strings, never null.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared here, whether or not track info was found.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2); // Track info dialog
    }
}
