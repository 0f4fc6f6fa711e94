package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6119_TrackInfoErrorRunnable implements Runnable {
final Radio6119 outer;

Radio6119_TrackInfoErrorRunnable(Radio6119 paramR) {
outer = paramR;
}

@Override
public final void run() {
outer.removeDialog(3);
// 1 is Toast.LENGTH_LONG.
Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
}
}
