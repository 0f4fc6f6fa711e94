/*
 * Reports a failed track info lookup: dialog 3 is removed, then a long toast with
 * unable_to_get_track_info appears over the radio.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio32379_TrackInfoErrorRunnable implements Runnable {

	final Radio32379 radio;
	
	Radio32379_TrackInfoErrorRunnable(Radio32379 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
