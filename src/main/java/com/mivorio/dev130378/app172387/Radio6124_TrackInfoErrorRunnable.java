/*
 * On run, removes dialog 3 and shows the unable_to_get_track_info string as a long toast; no track
 * fields or task reference change.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6124_TrackInfoErrorRunnable implements Runnable {
    final Radio6124 radio;

    Radio6124_TrackInfoErrorRunnable(Radio6124 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
