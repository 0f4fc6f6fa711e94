/*
 * Sends a stream-info result to the owner's showTrackInfo for the bound item, and keeps html from
 * chosen error codes.
 */
package com.mivorio.dev130378.app172387;

final class Radio32383_ShoutcastListener implements StreamInfoTask.ResultListener {

	final Radio32383 owner;
	final AudioItem item;

	Radio32383_ShoutcastListener(Radio32383 radio,
			AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Any other code, such as -2, leaves lastBadHtml unchanged.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
