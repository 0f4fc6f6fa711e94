package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6123_TrackInfoErrorRunnable implements Runnable {
    final Radio6123 this$0;

    Radio6123_TrackInfoErrorRunnable(final Radio6123 radio6123) {
        this.this$0 = radio6123;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
