/*
 * Handles a failed Radio6140 track info lookup. It closes dialog 3 and shows a long toast, leaving
 * the track fields and the pending task as they were.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6140_TrackInfoErrorRunnable implements Runnable {
    final Radio6140 radio;

    Radio6140_TrackInfoErrorRunnable(final Radio6140 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // The dialog is removed before the toast is shown.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
