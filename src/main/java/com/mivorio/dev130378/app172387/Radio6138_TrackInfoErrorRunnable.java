package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6138_TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Radio6138 this$0;

    Radio6138_TrackInfoErrorRunnable(Radio6138 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
