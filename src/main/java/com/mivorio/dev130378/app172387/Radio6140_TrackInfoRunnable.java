package com.mivorio.dev130378.app172387;

final class Radio6140_TrackInfoRunnable implements Runnable {
    final Radio6140 this$0;
    final AudioItem val$item;

    Radio6140_TrackInfoRunnable(final Radio6140 radio6140, final AudioItem val$item) {
        this.this$0 = radio6140;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingTrack = null;
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
