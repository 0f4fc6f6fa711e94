/*
 * Failure path for a track-info lookup: it clears Radio138777's getting-track-info dialog and
 * tells the user in a long toast.
 */
package com.mivorio.dev130378.app172387;

import android.widget.Toast;

final class Radio138777_TrackInfoErrorRunnable implements Runnable
{
final Radio138777 radio;

Radio138777_TrackInfoErrorRunnable(Radio138777 activity)
{
this.radio = activity;
}

@Override
public final void run()
{
this.radio.removeDialog(Radio138777.DIALOG_GETTING_TRACK_INFO);
// The progress dialog is removed before the toast appears.
Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
