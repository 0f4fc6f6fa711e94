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
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
