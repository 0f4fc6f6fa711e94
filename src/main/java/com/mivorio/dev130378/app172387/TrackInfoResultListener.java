package com.mivorio.dev130378.app172387;

/**
 * Bridges StreamInfoTask results to the activity for one track.
 */
final class TrackInfoResultListener implements StreamInfoTask.ResultListener
{
    final Radio122041 radio;
    final AudioItem item;

    TrackInfoResultListener(Radio122041 radioStreamActivity, AudioItem trackBeingProcessed)
    {
        radio = radioStreamActivity;
        item = trackBeingProcessed;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int error)
    {
        // Only codes -3 and -1 keep the HTML. Every other error is ignored.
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
