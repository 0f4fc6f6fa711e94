package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6120_TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Radio6120 this$0;

    Radio6120_TrackInfoErrorRunnable(Radio6120 radio6120) {
        this.this$0 = radio6120;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
