package com.mivorio.dev130378.app172387;

/* synthetic */ final class Radio6130_TrackInfoRunnable implements Runnable {
    final /* synthetic */ Radio6130 radio;
    final /* synthetic */ AudioItem val$item;

    Radio6130_TrackInfoRunnable(Radio6130 radio, AudioItem audioItem) {
        this.radio = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        // The pending item is cleared before the fields are filled. Only title and description
        // are set; the rest are blank.
        radio.pendingItem = null;
        radio.infoTitle = this.val$item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = this.val$item.description;
        radio.infoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
