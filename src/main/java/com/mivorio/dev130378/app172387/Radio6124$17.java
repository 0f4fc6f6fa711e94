package com.mivorio.dev130378.app172387;

final class Radio6124$17 implements Runnable {
    final Radio6124 radio;
    final AudioItem item;

    Radio6124$17(Radio6124 par1, AudioItem par2) {
        this.radio = par1;
        this.item = par2;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio6124.access$5200(this.radio);
        Radio6124.access$5400(this.radio);
        // This follows the same steps as the track-info callback, but every track field is left
        // empty because no info is available.
        this.radio.infoItemTitle = this.item.title;
        this.radio.infoArtist = "";
        this.radio.infoTrackTitle = "";
        this.radio.infoAlbum = "";
        this.radio.infoExtra = "";
        this.radio.infoDescription = this.item.description;
        Radio6124.access$5000(this.radio);
        this.radio.showTrackInfo = true;
        this.radio.showDialog(2);
    }
}
