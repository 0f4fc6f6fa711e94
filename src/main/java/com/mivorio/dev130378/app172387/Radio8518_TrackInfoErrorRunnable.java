/*
 * Removes Radio8518's dialog 3 and shows unable_to_get_track_info as a long toast; the info fields
 * stay as they are.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio8518_TrackInfoErrorRunnable implements Runnable {
	final Radio8518 radio;

	Radio8518_TrackInfoErrorRunnable(Radio8518 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
