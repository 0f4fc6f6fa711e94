/*
 * Runnable that closes dialog 3 on the given Radio6135 and then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class ToastFailureRunnable implements Runnable {
    private final Radio6135 radio;

    ToastFailureRunnable(final Radio6135 radio)
    {
        super();
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio,
                R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
