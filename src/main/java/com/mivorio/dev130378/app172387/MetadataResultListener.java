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
	public final void onError(String html, int flag) {
		// Only these two flags keep the response text. Other flags are ignored.
		if (flag == -3 || flag == -1) {
			radio.lastBadHtml = html;
		}
	}

}
