/*
 * Failure path for the Radio6122 track-info lookup: it closes dialog 3, then shows a long toast
 * with the activity as context.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6122_TrackInfoErrorRunnable
    implements Runnable
{

    Radio6122_TrackInfoErrorRunnable(Radio6122 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio6122 radio;
}
