/*
 * Closes dialog 3 on Radio6136 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio6136 radio;
    TrackInfoErrorRunnable(Radio6136 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(/* context= */ radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
