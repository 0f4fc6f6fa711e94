/*
 * Passes a stream-info result for one AudioItem to showTrackInfo. On failure, only codes -3 and -1
 * keep the html.
 */
package com.mivorio.dev130378.app172387;

final class Radio6133_ShoutcastListener
    implements StreamInfoTask.ResultListener
{

    final Radio6133 radio;
    final AudioItem item;

	Radio6133_ShoutcastListener(final Radio6133 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

	@Override
    public final void onResult(final ShoutcastInfo shoutcastInfo)
    {
        radio.showTrackInfo(item, shoutcastInfo);
    }

	@Override
    public final void onError(final String html, final int error)
    {
        switch(error)
        {
        case -3: 
        case -1: 
            radio.lastBadHtml = html;
            return;

        // Code -2 is listed but returns just like the default, so lastBadHtml stays unchanged for
        // it and for every other code.
        case -2: 
        default:
        	return;
        }
    }
}
