/*
 * Receives stream-info results for one item. A result goes to the activity's showStreamInfo with
 * the item, and error code -3 or -1 stores the returned HTML in lastBadHtml.
 */
package com.mivorio.dev130378.app172387;

final class ShoutcastResultListener implements StreamInfoTask.ResultListener {
	private final Radio6134 activity;
	private final AudioItem item;

	ShoutcastResultListener(Radio6134 receiver, AudioItem item) {
		activity = receiver;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {

		activity.showStreamInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			activity.lastBadHtml = html;
		}

	}
}
