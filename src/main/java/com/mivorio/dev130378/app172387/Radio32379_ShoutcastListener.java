/*
 * Ties one stream-info lookup to an item. A result goes to the screen's showTrackInfoAsync for
 * that item, and only certain errors record the server's HTML.
 */
package com.mivorio.dev130378.app172387;

final class Radio32379_ShoutcastListener implements StreamInfoTask.ResultListener {
	final Radio32379 radio;
	final AudioItem item;

	Radio32379_ShoutcastListener(Radio32379 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfoAsync(item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the message text. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1)
			radio.lastBadHtml = html;
	}
}
