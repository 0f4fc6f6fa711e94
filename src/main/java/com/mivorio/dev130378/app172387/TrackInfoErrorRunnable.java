/*
 * Closes dialog 3 on the given activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable
{
    final MivorioActivity radio;

    TrackInfoErrorRunnable(MivorioActivity radioStreamActivity)
    {
        radio = radioStreamActivity;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
