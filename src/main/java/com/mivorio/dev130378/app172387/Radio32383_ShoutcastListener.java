package com.mivorio.dev130378.app172387;

final class Radio32383_ShoutcastListener implements StreamInfoTask.ResultListener {

	final Radio32383 owner;
	final /* synthetic */AudioItem val$item;

	Radio32383_ShoutcastListener(Radio32383 radio32383,
			AudioItem audioitem) {
		owner = radio32383;
		val$item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo) {
		owner.showTrackInfo(val$item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the text in lastBadHtml; any other code leaves it unchanged.
		switch (i) {
		case -3:
		case -1:
			owner.lastBadHtml = s;
			break;
		default:
			break;
		}
	}
}
