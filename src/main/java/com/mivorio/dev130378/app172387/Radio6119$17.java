package com.mivorio.dev130378.app172387;

final class Radio6119$17 implements Runnable {
final Radio6119 outer;
final AudioItem item;

Radio6119$17(Radio6119 outer, AudioItem paramAnonymousAudioItem) {
this.outer = outer;
this.item = paramAnonymousAudioItem;
}

@Override
public final void run() {
// All lookup fields are blanked; only the title and description come from the item.
this.outer.removeDialog(3);
Radio6119.access$5200(this.outer);
Radio6119.access$5400(this.outer);
this.outer.trackInfoTitle = this.item.title;
this.outer.trackInfoArtist = "";
this.outer.trackInfoAlbum = "";
this.outer.trackInfoYear = "";
this.outer.trackInfoShoutcast = "";
this.outer.trackInfoDescription = this.item.description;
Radio6119.access$5000(this.outer);
this.outer.showingTrackInfo = true;
this.outer.showDialog(2);
}
}
