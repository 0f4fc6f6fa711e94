/*
 * A Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final MivorioActivity parent;

	TrackInfoErrorTask(MivorioActivity activity) {
		parent = activity;
	}
	
	@Override
	public final void run() {
		parent.removeDialog(3);
		Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
