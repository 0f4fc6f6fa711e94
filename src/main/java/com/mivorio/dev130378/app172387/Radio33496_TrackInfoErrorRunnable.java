/*
 * Handles a failed track-info lookup: it removes dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio33496_TrackInfoErrorRunnable implements Runnable {
	final Radio33496 radio;

	Radio33496_TrackInfoErrorRunnable(Radio33496 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
