/*
 * Removes Radio8517's dialog 3 and shows unable_to_get_track_info as a long toast; track info
 * fields stay as they are.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio8517_TrackInfoErrorRunnable implements Runnable {

	Radio8517_TrackInfoErrorRunnable(Radio8517 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	final Radio8517 radio;
}
