/*
 * Removes dialog 3, then shows a long failure toast; unlike the fallback runnable, it leaves
 * currentInfoTask and the trackInfo fields unchanged.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6125_TrackInfoErrorRunnable implements java.lang.Runnable {
    final Radio6125 outer;
	Radio6125_TrackInfoErrorRunnable(Radio6125 radio) {
        outer = radio;
    }

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
