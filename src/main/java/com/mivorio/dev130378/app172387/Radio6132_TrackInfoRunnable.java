/*
 * Shows dialog 2 for one audio item without lookup data. It closes dialog 3, clears infoTask and
 * pendingItem, and fills the info fields from the item's title and description only.
 */
package com.mivorio.dev130378.app172387;

final class Radio6132_TrackInfoRunnable implements Runnable {

	final Radio6132 outer;	
	final AudioItem audioItem;

    Radio6132_TrackInfoRunnable(Radio6132 outer, AudioItem item) {
    	this.outer = outer;
    	audioItem = item;
    }
	
	@Override
    public final void run() {
    	outer.removeDialog(3);
    	outer.infoTask = null;
    	outer.pendingItem = null;
		outer.trackInfoTitle = audioItem.title;				
		outer.trackInfoArtist = "";				
		outer.trackInfoAlbum  = "";
		outer.trackInfoYear   = "";            		
		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription = audioItem.description;
		outer.trackInfoScrollY = 0;            	
		outer.showingTrackInfo = true;
		// Called last, so every field above is already set when the dialog opens.
		outer.showDialog(2);			  	
    }
}
