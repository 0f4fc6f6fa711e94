/*
 * Ends a failed track-info lookup on the screen that runs it: the loading dialog 3 is dropped and
 * a long toast reports the failure.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio95573_TrackInfoErrorRunnable
  implements Runnable
{
  final Radio95573 radio;

  Radio95573_TrackInfoErrorRunnable(Radio95573 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
