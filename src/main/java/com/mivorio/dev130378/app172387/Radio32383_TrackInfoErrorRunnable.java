/*
 * Failure path for the Radio32383 track-info lookup: it closes dialog 3, then shows a long toast
 * saying no track info was found.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio32383_TrackInfoErrorRunnable implements Runnable {

	final Radio32383 owner;

	Radio32383_TrackInfoErrorRunnable(Radio32383 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
