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
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio6122 radio;
}
