package com.mivorio.dev130378.app172387;

final class Radio32379_ShoutcastListener implements StreamInfoTask.ResultListener {
	final Radio32379 radio;
	final AudioItem item;

	Radio32379_ShoutcastListener(Radio32379 radio32379, AudioItem audioitem) {
		radio = radio32379;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfoAsync(item, shoutcastInfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message text. Other codes are ignored.
		if (i == -3 || i == -1)
			radio.lastBadHtml = s;
	}
}
