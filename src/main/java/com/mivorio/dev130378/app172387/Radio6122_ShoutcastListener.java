/*
 * Forwards a stream-info result to the radio's showTrackInfo for the bound item, and keeps html
 * from some errors.
 */
package com.mivorio.dev130378.app172387;

final class Radio6122_ShoutcastListener implements StreamInfoTask.ResultListener
{
    @Override
    public final void onResult(ShoutcastInfo info)
    {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 set lastBadHtml; any other code leaves it alone.
        if(errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = html;
    }

    Radio6122_ShoutcastListener(Radio6122 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio6122 radio;
    final AudioItem item;
}
