/*
 * Runs when track info cannot be obtained. It closes dialog 3 and reports the failure in a long
 * toast, leaving every info field untouched.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6137_TrackInfoErrorRunnable implements Runnable {
    final Radio6137 radio;

    Radio6137_TrackInfoErrorRunnable(Radio6137 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed before the message is shown.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
