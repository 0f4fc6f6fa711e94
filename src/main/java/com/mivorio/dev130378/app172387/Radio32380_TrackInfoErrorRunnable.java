/*
 * Removes dialog 3 of the Radio32380 screen and shows a long toast saying that track info could
 * not be fetched.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio32380_TrackInfoErrorRunnable
implements Runnable
{
    final Radio32380 outer;
    
    Radio32380_TrackInfoErrorRunnable(Radio32380 radio)
    {
        outer = radio;
    }

    @Override
    public final void run()
    {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
