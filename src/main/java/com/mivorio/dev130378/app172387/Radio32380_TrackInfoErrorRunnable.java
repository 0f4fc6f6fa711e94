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
            // A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
