/*
 * Hands a stream-info task's result to the outer radio's showTrackInfo for the bound item, and
 * keeps html from some errors.
 */
package com.mivorio.dev130378.app172387;

final class Radio32380_ShoutcastListener
implements StreamInfoTask.ResultListener
{
    final Radio32380 outer;
    final AudioItem audioItem;
    
    Radio32380_ShoutcastListener(Radio32380 radio, AudioItem item)
    {
        outer = radio;
        audioItem = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        outer.showTrackInfo(audioItem, info);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Any code but -3 or -1 returns early, so lastHtml keeps its earlier value.
        if(errorCode != -3 && errorCode != -1)
            return;
        outer.lastHtml = html;
    }
}
