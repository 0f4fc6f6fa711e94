package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio8517_TrackInfoErrorRunnable implements Runnable {

	Radio8517_TrackInfoErrorRunnable(Radio8517 arg1) {
		this$0 = arg1;
	}
	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast instead of the info dialog.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	final Radio8517 this$0;
}
