/*
 * Applies a finished track-info lookup for one AudioItem to the outer radio's trackInfo fields,
 * then shows dialog 2. The title and description come from the item, and artist, album and year
 * come from the TrackInfo.
 */
package com.mivorio.dev130378.app172387;

final class Radio6132_TrackInfoCallback implements TrackInfoCallback {

	final Radio6132 outer;	
	final AudioItem audioItem;

    Radio6132_TrackInfoCallback(Radio6132 outer, AudioItem item) {
    	this.outer = outer;
    	audioItem = item;
    }
	
	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	outer.removeDialog(3);
    	outer.infoTask = null;
		outer.trackInfoTitle = audioItem.title;
		
		// A null trackInfo leaves artist, album and year as empty strings, never as stale values.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;				
			outer.trackInfoAlbum  = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
	   		outer.trackInfoArtist = "";				
	   		outer.trackInfoAlbum  = "";
	   		outer.trackInfoYear   = "";            		
		}
		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription = audioItem.description;
		outer.trackInfoScrollY = 0;            	
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);		
    }
}
