/*
 * Removes dialog 3, then shows a long toast with unable_to_get_track_info, using the outer radio
 * as context.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6132_TrackInfoErrorRunnable implements Runnable {

	final Radio6132 outer;
	
    Radio6132_TrackInfoErrorRunnable(Radio6132 outer) {
    	this.outer = outer;
    }
	
	@Override
    public final void run() {
    	outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();    	
    }
}
