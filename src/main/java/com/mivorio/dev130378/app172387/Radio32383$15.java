package com.mivorio.dev130378.app172387;

final class Radio32383$15 implements MetadataFetchTask.Listener {

	final Radio32383 owner;
	final /* synthetic */AudioItem val$item;

	Radio32383$15(Radio32383 radio32383,
			AudioItem audioitem) {
		owner = radio32383;
		val$item = audioitem;
	}

	@Override
	public final void onMetadataFetched(ShoutcastInfo shoutcastinfo) {
		Radio32383.showTrackInfo(owner, val$item, shoutcastinfo);
	}

	@Override
	public final void onMetadataError(String s, int i) {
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
