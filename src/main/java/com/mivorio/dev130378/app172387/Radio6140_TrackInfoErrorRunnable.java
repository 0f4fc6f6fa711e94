package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio6140_TrackInfoErrorRunnable implements Runnable {
    final Radio6140 this$0;

    Radio6140_TrackInfoErrorRunnable(final Radio6140 radio6140) {
        this.this$0 = radio6140;
    }

    @Override
    public final void run() {
        // The dialog is removed before the toast is shown.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
