/*
 * Handles a failed Radio6138 track info lookup. It dismisses dialog 3 and shows a long error
 * toast, without touching the info fields or dialog 2.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6138_TrackInfoErrorRunnable implements Runnable {
    final Radio6138 radio;

    Radio6138_TrackInfoErrorRunnable(Radio6138 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed before the toast is shown.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
