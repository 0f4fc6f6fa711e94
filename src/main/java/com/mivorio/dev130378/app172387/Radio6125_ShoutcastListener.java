package com.mivorio.dev130378.app172387;

/**
 * Receives the ShoutcastInfo or a failure code returned by the stream info task.
 */
final class Radio6125_ShoutcastListener implements StreamInfoTask.ResultListener {
    final AudioItem item;
	Radio6125_ShoutcastListener(Radio6125 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String lastBadHtml, int reason) {
		// Only reasons -3 and -1 keep the failing HTML on the outer object; other failures are
		// ignored.
		if (reason == -3 || reason == -1) {
			outer.lastBadHtml = lastBadHtml;
		}
	}

    final Radio6125 outer;
}
