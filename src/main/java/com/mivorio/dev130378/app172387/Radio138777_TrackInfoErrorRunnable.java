package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio138777_TrackInfoErrorRunnable implements Runnable
{
final Radio138777 this$0;

Radio138777_TrackInfoErrorRunnable(Radio138777 activity)
{
this.this$0 = activity;
}

@Override
public final void run()
{
this.this$0.removeDialog(3);
// The 1 here is Toast.LENGTH_LONG; dialog 3 is removed before the toast appears.
Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
}
}
