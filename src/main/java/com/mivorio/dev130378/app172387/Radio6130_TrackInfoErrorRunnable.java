/*
 * Removes dialog 3 and shows a long toast with unable_to_get_track_info, using the radio as the
 * context.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6130_TrackInfoErrorRunnable implements Runnable {
    final Radio6130 radio;

    Radio6130_TrackInfoErrorRunnable(Radio6130 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
