package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio32387_TrackInfoErrorRunnable
	implements Runnable
{
	final Radio32387 this$0;

	Radio32387_TrackInfoErrorRunnable(Radio32387 tmpThis)
	{
		this.this$0 = tmpThis;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is the busy dialog
		this.this$0.removeDialog(3);
		// Closes the busy dialog, then reports that no track info was obtained.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
