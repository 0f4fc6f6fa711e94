/*
 * Handles StreamInfoDownloader results for one audio item. Received ShoutcastInfo is handed to
 * Radio32382 through its static access method, and error codes -3 and -1 keep the returned HTML in
 * lastBadHtml.
 */
package com.mivorio.dev130378.app172387;

final class TrackInfoResultListener implements StreamInfoDownloader.ResultListener {
    final Radio32382 parent;
    final AudioItem audioItem;

    TrackInfoResultListener(Radio32382 radio32381, AudioItem audioItem) {
    	parent = radio32381;
    	this.audioItem = audioItem;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
    	Radio32382.access$3100(parent, audioItem, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Any other error code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
            parent.lastBadHtml = html;
			break;
		}
	}
}
