/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved; it needs a
 * thread with a Looper, such as the UI thread.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio32385 radio;

    TrackInfoErrorRunnable(Radio32385 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
