/*
 * Reports a failed track info lookup: dialog 3 goes away and a long unable_to_get_track_info toast
 * shows over the radio.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio32387_TrackInfoErrorRunnable
	implements Runnable
{
	final Radio32387 radio;

	Radio32387_TrackInfoErrorRunnable(Radio32387 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is the busy dialog
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
