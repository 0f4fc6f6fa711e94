/*
 * Failure path for the Radio6123 track-info lookup: it closes dialog 3 on the activity, then uses
 * the activity as context for a long toast reporting failure.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6123_TrackInfoErrorRunnable implements Runnable {
    final Radio6123 radio;

    Radio6123_TrackInfoErrorRunnable(final Radio6123 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed before the toast is shown.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
