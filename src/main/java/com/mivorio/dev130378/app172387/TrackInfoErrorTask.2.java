/*
 * Removes the owner's dialog 3, then shows a long toast saying that track info could not be
 * fetched.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  
  Radio6139 owner;

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  TrackInfoErrorTask(Radio6139 owner) {
    this.owner = owner;
  }
}
