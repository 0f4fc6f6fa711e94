package com.mivorio.dev130378.app172387;

final class Radio6132$16 implements TrackInfoCallback {

	final Radio6132 outer;	
	final AudioItem audioItem;

    Radio6132$16(Radio6132 outer, AudioItem item) {
    	this.outer = outer;
    	audioItem = item;
    }
	
	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	outer.removeDialog(3);
    	Radio6132.access$5200(outer);
		outer.trackInfoTitle = audioItem.title;
		
		// With no track info, artist, album and year are blanked so no values from an earlier
		// track remain.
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
		Radio6132.access$5000(outer);            	
		// Set before showDialog(2) so the flag is already true when the dialog is shown.
		outer.showingTrackInfo = true;
		Radio6132.access$5400(outer);
		outer.showDialog(2);		
    }
}
