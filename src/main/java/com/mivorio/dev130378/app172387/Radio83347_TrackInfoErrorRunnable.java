/*
 * Removes dialog 3 of Radio83347 and shows the unable_to_get_track_info string as a long toast; no
 * track info field is touched.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio83347_TrackInfoErrorRunnable implements Runnable {
    final Radio83347 radio;

    Radio83347_TrackInfoErrorRunnable(Radio83347 radio) {
      this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
