/*
 * Handles a failed track info lookup by closing dialog 3 and showing a long toast instead of the
 * info dialog.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6133_TrackInfoErrorRunnable
    implements Runnable
{

    final Radio6133 radio;

	Radio6133_TrackInfoErrorRunnable(final Radio6133 radio)
    {
        this.radio = radio;
    }

	@Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
