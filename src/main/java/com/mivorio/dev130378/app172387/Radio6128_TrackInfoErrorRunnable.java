/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast; trackInfoTask,
 * gettingTrackItem and the track fields are left unchanged.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6128_TrackInfoErrorRunnable implements Runnable
{
	final Radio6128 radio;
	
	Radio6128_TrackInfoErrorRunnable(Radio6128 activity)
	{
		super();
		this.radio = activity;
	}
	
	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		// Dialog 3 is closed without showing dialog 2.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
