/*
 * Closes dialog 3 on the given Radio6121 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Radio6121 radio;

	TrackInfoErrorRunnable(Radio6121 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
