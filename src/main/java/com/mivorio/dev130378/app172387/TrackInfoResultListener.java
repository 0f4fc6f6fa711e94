/*
 * Forwards the outcome of a StreamInfoTask to one of two screens: parent when built with a
 * Radio32382, otherwise radio. A result goes to showTrackInfo along with the item, while an error
 * keeps the returned html as lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev130378.app172387;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener
{
    final Radio122041 radio;
    final Radio32382 parent;
    final AudioItem item;

    TrackInfoResultListener(Radio122041 radioStreamActivity, AudioItem trackBeingProcessed)
    {
        radio = radioStreamActivity;
        parent = null;
        item = trackBeingProcessed;
    }

    TrackInfoResultListener(Radio32382 radioStreamActivity, AudioItem audioItem)
    {
        radio = null;
        parent = radioStreamActivity;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        if (parent != null)
        {
            parent.showTrackInfo(item, shoutcastInfo);
            return;
        }
        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int error)
    {
        if (parent != null)
        {
            // Any other error code leaves lastBadHtml unchanged.
            switch (error) {
            case -3:
            case -1:
                parent.lastBadHtml = html;
                break;
            }
            return;
        }
        switch (error) {
        case -3:
        case -1:
            radio.lastBadHtml = html;
            return;

        default:
            return;
        }
    }
}
