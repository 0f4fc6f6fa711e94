/*
 * Passes a stream-info task's outcome to the radio: a result goes to showTrackInfo for the bound
 * item.
 */
package com.mivorio.dev130378.app172387;

final class Radio138777_ShoutcastListener implements StreamInfoTask.ResultListener
{
final Radio138777 radio;
final AudioItem item;

Radio138777_ShoutcastListener(Radio138777 activity, AudioItem item)
{
this.radio = activity;
this.item = item;
}

@Override
public final void onResult(ShoutcastInfo info)
{
this.radio.showTrackInfo(this.item, info);
}

@Override
public final void onError(String html, int code)
{
// Only -3 and -1 store html; any other code, such as -2, leaves lastBadHtml as it was.
switch (code)
{
default:
return;
case -3:
case -1:
this.radio.lastBadHtml = html;
return;
}
}
}
