package com.mivorio.dev130378.app172387;

/**
 * Passes stream results for one item back to the radio screen.
 */
final class MetadataResultListener implements StreamInfoTask.ResultListener {

	final Radio6121 radio;
	final AudioItem item;

	MetadataResultListener(Radio6121 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcast) {
		radio.showTrackInfo(item, shoutcast);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only these two codes keep the response text. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}

}
