package com.mivorio.dev130378.app172387;

/**
 * Shoutcast listener tied to one radio screen and one audio item.
 */
final class Radio6122_ShoutcastListener implements StreamInfoTask.ResultListener
{
    @Override
    public final void onResult(ShoutcastInfo info)
    {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the raw text in lastBadHtml.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    Radio6122_ShoutcastListener(Radio6122 radio6122, AudioItem audioitem)
    {
        radio = radio6122;
        item = audioitem;
    }

    final Radio6122 radio;
    final AudioItem item;
}
