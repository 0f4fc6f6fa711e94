/*
 * Removes dialog 3, then shows a long toast saying the track info could not be retrieved, with the
 * radio as context.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6127_TrackInfoErrorRunnable implements Runnable {

  final Radio6127 radio;

  Radio6127_TrackInfoErrorRunnable(Radio6127 activity) {
    radio = activity;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }

}
