/*
 * Removes dialog 3 on the radio, then shows a long toast with unable_to_get_track_info, using the
 * radio as the toast's Context.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio12048_TrackInfoErrorRunnable implements Runnable {
    final Radio12048 radio;

    Radio12048_TrackInfoErrorRunnable(final Radio12048 radio) {
        super();

        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
