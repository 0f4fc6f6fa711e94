/*
 * Failure path for the Radio6119 lookup: it closes dialog 3, then shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6119_TrackInfoErrorRunnable implements Runnable {
final Radio6119 outer;

Radio6119_TrackInfoErrorRunnable(Radio6119 outer) {
this.outer = outer;
}

@Override
public final void run() {
outer.removeDialog(3);
Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
