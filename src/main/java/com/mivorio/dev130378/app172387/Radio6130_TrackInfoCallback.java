package com.mivorio.dev130378.app172387;

/* synthetic */ final class Radio6130_TrackInfoCallback implements TrackInfoCallback {
    final /* synthetic */ Radio6130 radio;
    final /* synthetic */ AudioItem val$item;

    Radio6130_TrackInfoCallback(Radio6130 radio, AudioItem audioItem) {
        this.radio = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new values.
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.infoTitle = this.val$item.title;
        // A null trackInfo still shows the dialog, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackInfo != null) {
            radio.infoArtist = trackInfo.artist;
            radio.infoAlbum = trackInfo.album;
            radio.infoYear = trackInfo.year;
        } else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = this.val$item.description;
        radio.infoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
