/*
 * Handles a failed Radio93553 track info lookup. It dismisses dialog 3 and shows a long toast
 * saying track info could not be obtained.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio93553_TrackInfoErrorRunnable
    implements Runnable
{

    final Radio93553 outer;
    
    Radio93553_TrackInfoErrorRunnable(Radio93553 radio)
    {
        super();
        outer = radio;
    }

	@Override
	public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
