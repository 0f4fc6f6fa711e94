/*
 * Dismisses dialog 3 on the activity and shows a long toast saying that track info could not be
 * fetched.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Radio6134 activity;

	TrackInfoErrorRunnable(Radio6134 receiver) {
		activity = receiver;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
