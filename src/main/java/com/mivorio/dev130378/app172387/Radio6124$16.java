package com.mivorio.dev130378.app172387;

final class Radio6124$16 implements TrackInfoCallback {
    final Radio6124 radio;
    final AudioItem item;

    Radio6124$16(Radio6124 par1, AudioItem par2) {
        this.radio = par1;
        this.item = par2;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio6124.access$5200(this.radio);
        this.radio.infoItemTitle = this.item.title;
        // With no track info the fields are blanked, so the dialog never shows values left over
        // from an earlier item.
        if (trackInfo != null) {
            this.radio.infoArtist = trackInfo.artist;
            this.radio.infoTrackTitle = trackInfo.title;
            this.radio.infoAlbum = trackInfo.album;
        } else {
            this.radio.infoArtist = "";
            this.radio.infoTrackTitle = "";
            this.radio.infoAlbum = "";
        }
        // The extra text is always cleared, whether or not track info arrived.
        this.radio.infoExtra = "";
        this.radio.infoDescription = this.item.description;
        Radio6124.access$5000(this.radio);
        this.radio.showTrackInfo = true;
        Radio6124.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
