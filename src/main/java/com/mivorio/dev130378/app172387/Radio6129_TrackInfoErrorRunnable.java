/*
 * Closes dialog 3 and shows a long unable_to_get_track_info toast; unlike the fallback runnable,
 * infoTask and pendingTrackItem are not cleared here.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6129_TrackInfoErrorRunnable implements Runnable {
    final Radio6129 owner;

    Radio6129_TrackInfoErrorRunnable(Radio6129 radio) {
        super();
        owner = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
