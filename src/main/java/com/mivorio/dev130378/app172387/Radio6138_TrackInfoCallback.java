package com.mivorio.dev130378.app172387;

// track info lookup result
final class Radio6138_TrackInfoCallback implements TrackInfoCallback {
    final /* synthetic */ Radio6138 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio6138_TrackInfoCallback(Radio6138 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    /**
     * Fills the track info fields and resets the scroll position before showDialog(2), so the
     * dialog opens with this item's text.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        String str = "";
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no lookup result, artist, album and year become empty strings. The shoutcast field
        // is cleared in both cases.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = str;
            this.this$0.trackInfoAlbum = str;
            this.this$0.trackInfoYear = str;
        }
        this.this$0.trackInfoShoutcast = str;
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
    }
}
