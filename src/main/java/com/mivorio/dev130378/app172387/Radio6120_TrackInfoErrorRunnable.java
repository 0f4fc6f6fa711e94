/*
 * Failure path for the Radio6120 track-info lookup: it closes dialog 3 and then shows a long toast
 * saying no track info was found.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6120_TrackInfoErrorRunnable implements Runnable {
    final Radio6120 radio;

    Radio6120_TrackInfoErrorRunnable(Radio6120 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
