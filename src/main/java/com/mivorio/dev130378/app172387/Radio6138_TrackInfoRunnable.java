package com.mivorio.dev130378.app172387;

final class Radio6138_TrackInfoRunnable implements Runnable {
    final /* synthetic */ Radio6138 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio6138_TrackInfoRunnable(Radio6138 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    /**
     * Same steps as a lookup with no result: every lookup field is emptied, and only title and
     * description come from the item.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
