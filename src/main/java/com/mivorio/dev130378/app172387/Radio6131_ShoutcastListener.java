package com.mivorio.dev130378.app172387;

/** Listener for the metadata fetched for an audio item.
 */
final class Radio6131_ShoutcastListener implements StreamInfoTask.ResultListener {
	final Radio6131 radio;
	final AudioItem item;

	Radio6131_ShoutcastListener(Radio6131 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(this.item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 keep the url; other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				radio.lastBadHtml = url;
				break;
		}
	}
}
