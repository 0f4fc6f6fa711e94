package com.mivorio.dev130378.app172387;

import android.widget.Toast;

/** Reports that the track info could not be retrieved
 */
final class Radio6131_TrackInfoErrorRunnable implements Runnable {
	final Radio6131 radio;

	Radio6131_TrackInfoErrorRunnable(Radio6131 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the long toast is shown.
		radio.removeDialog(3);
		Toast.makeText(radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
