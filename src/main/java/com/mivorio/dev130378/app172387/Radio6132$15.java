package com.mivorio.dev130378.app172387;

final class Radio6132$15 implements StreamInfoTask.ResultListener {

	final Radio6132 outer;	
	final AudioItem audioItem;
				
	Radio6132$15( Radio6132 outer, AudioItem item) {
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
