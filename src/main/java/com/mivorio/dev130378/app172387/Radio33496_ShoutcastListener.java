/*
 * Passes the result of a stream-info lookup for one item to Radio33496, which shows it as track
 * info. Error codes -3 and -1 keep the raw response in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev130378.app172387;

final class Radio33496_ShoutcastListener implements StreamInfoTask.ResultListener {
	final Radio33496 radio;
	final AudioItem item;

	Radio33496_ShoutcastListener(Radio33496 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(this.item, shoutcastInfo);
	}

	@Override
	public final void onError(String response, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				radio.lastBadHtml = response;
				return;
		}
	}
}
