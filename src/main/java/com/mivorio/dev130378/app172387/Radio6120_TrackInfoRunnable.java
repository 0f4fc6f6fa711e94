package com.mivorio.dev130378.app172387;

final class Radio6120_TrackInfoRunnable implements Runnable {
    final /* synthetic */ Radio6120 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio6120_TrackInfoRunnable(Radio6120 radio6120, AudioItem audioitem) {
        this.this$0 = radio6120;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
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
