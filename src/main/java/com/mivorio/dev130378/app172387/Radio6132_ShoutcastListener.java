/*
 * Routes the outcome of a stream info request for one audio item back to the screen. A result goes
 * to showTrackInfo with the stored item, and some error codes save the playlist URL in lastBadUrl.
 */
package com.mivorio.dev130378.app172387;

final class Radio6132_ShoutcastListener implements StreamInfoTask.ResultListener {

	final Radio6132 outer;	
	final AudioItem audioItem;
				
	Radio6132_ShoutcastListener( Radio6132 outer, AudioItem item) {
		this.outer = outer;
		audioItem = item;
	}

	@Override
    public final void onResult(ShoutcastInfo info) {
    	outer.showTrackInfo(audioItem, info);
    }
    
	@Override
    public final void onError(String playlistUrl, int resultCode) {
		// Only result codes -3 and -1 record the URL. All other codes are ignored.
		if (resultCode != -3 && resultCode != -1) {
			return;
		}
		outer.lastBadUrl = playlistUrl;
    }
}
