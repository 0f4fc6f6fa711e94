package com.mivorio.dev130378.app172387;

final class Radio6130_TrackInfoRunnable implements Runnable {
    final Radio6130 radio;
    final AudioItem item;

    Radio6130_TrackInfoRunnable(Radio6130 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        // The pending item is cleared before the fields are filled. Only title and description
        // are set; the rest are blank.
        radio.pendingItem = null;
        radio.infoTitle = this.item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = this.item.description;
        radio.infoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
