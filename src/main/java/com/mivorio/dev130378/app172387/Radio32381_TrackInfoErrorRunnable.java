/*
 * Failure path for the Radio32381 track-info lookup: it closes dialog 3, then shows a long toast
 * built with the activity as its context.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio32381_TrackInfoErrorRunnable implements Runnable {
   final Radio32381 radio;

   Radio32381_TrackInfoErrorRunnable(Radio32381 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
