/*
 * Handles a failed track info lookup by removing dialog 3 and showing a long
 * unable_to_get_track_info toast, with the radio as Context.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio32384_TrackInfoErrorRunnable implements Runnable {
    final Radio32384 radio;

    Radio32384_TrackInfoErrorRunnable(Radio32384 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
