package com.mivorio.dev130378.app172387;

/**
 * Fills this$0's track info fields for val$item and shows dialog 2.
 */
final class Radio6123_TrackInfoCallback implements TrackInfoCallback {
    final Radio6123 this$0;
    final AudioItem val$item;

    Radio6123_TrackInfoCallback(final Radio6123 radio6123, final AudioItem val$item) {
        this.this$0 = radio6123;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // Title and description always come from the item, and the shoutcast field is always
        // cleared.
        this.this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            // A null trackInfo leaves artist, album and year empty rather than null.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
