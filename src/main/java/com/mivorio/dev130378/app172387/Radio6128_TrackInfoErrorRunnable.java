package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6128_TrackInfoErrorRunnable implements Runnable
{
	final Radio6128 this$0;
	
	Radio6128_TrackInfoErrorRunnable(Radio6128 activity)
	{
		super();
		this.this$0 = activity;
	}
	
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// The 1 here is Toast.LENGTH_LONG. Dialog 3 is closed without showing dialog 2.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
