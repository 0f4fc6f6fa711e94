/*
 * Reports a failed track-info lookup by removing dialog 3 and then showing a long toast with
 * unable_to_get_track_info, using the radio as context.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6126_TrackInfoErrorRunnable implements Runnable {
    final Radio6126 radio;

    Radio6126_TrackInfoErrorRunnable(Radio6126 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
