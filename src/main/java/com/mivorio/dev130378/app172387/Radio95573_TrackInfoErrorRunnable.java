package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio95573_TrackInfoErrorRunnable
  implements Runnable
{
  final Radio95573 this$0;

  Radio95573_TrackInfoErrorRunnable(Radio95573 paramRadio95573)
  {
    this.this$0 = paramRadio95573;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
