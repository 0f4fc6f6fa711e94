/*
 * Applies a finished track-info lookup for one AudioItem to the outer radio's trackInfo fields,
 * then shows dialog 2 once every field is set. The title and description come from the item, and
 * the artist, album and year come from the TrackInfo.
 */
package com.mivorio.dev130378.app172387;

final class Radio6125_TrackInfoCallback implements TrackInfoCallback {
    final Radio6125 outer;
    final AudioItem item;
	Radio6125_TrackInfoCallback(Radio6125 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		// The reference to the finished task is set to null before any display field changes.
		outer.currentInfoTask = null;

        /*
         * If the TrackInfo is not null, display it. 
         * If it is null, at least display the item's description.
         */
        outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
	}
}
