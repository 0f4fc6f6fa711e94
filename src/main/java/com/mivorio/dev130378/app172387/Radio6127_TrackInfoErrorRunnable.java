package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6127_TrackInfoErrorRunnable implements Runnable {

  final Radio6127 this$0;

  Radio6127_TrackInfoErrorRunnable(Radio6127 activity) {
    this$0 = activity;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and reports the failure with a long toast.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }

}
