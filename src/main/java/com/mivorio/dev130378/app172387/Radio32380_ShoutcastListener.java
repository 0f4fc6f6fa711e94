package com.mivorio.dev130378.app172387;

/**
 * Listener that is bound to one AudioItem.
 */
final class Radio32380_ShoutcastListener
implements StreamInfoTask.ResultListener
{
    final Radio32380 outer;
    final AudioItem audioItem;
    
    Radio32380_ShoutcastListener(Radio32380 radio, AudioItem audioitem)
    {
        outer = radio;
        audioItem = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        outer.showTrackInfo(audioItem, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only results with code -3 or -1 are kept in lastHtml; all other codes are ignored.
        if(i != -3 && i != -1)
            return;
        outer.lastHtml = s;
    }
}
