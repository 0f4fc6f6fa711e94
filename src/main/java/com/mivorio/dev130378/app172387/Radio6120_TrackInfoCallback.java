package com.mivorio.dev130378.app172387;

final class Radio6120_TrackInfoCallback implements TrackInfoCallback {
    final /* synthetic */ Radio6120 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio6120_TrackInfoCallback(Radio6120 radio6120, AudioItem audioitem) {
        this.this$0 = radio6120;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown. With null track info, artist, album and
        // year become empty strings; title and description always come from the item.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
    }
}
