package com.mivorio.dev130378.app172387;

/**
 * Shows dialog 2 with only the item's own title and description.
 */
final class Radio6123_TrackInfoRunnable implements Runnable {
    final Radio6123 this$0;
    final AudioItem val$item;

    Radio6123_TrackInfoRunnable(final Radio6123 radio6123, final AudioItem val$item) {
        this.this$0 = radio6123;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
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
