/*
 * Passes a stream info request's outcome for one audio item to Radio93553: results go to
 * showTrackInfo, errors at most record html.
 */
package com.mivorio.dev130378.app172387;

final class Radio93553_ShoutcastListener
    implements StreamInfoTask.ResultListener
{

    final Radio93553 outer;
    final AudioItem m_audioItem;
    
    Radio93553_ShoutcastListener(Radio93553 radio, AudioItem item)
    {
        super();
        outer = radio;
        m_audioItem = item;
    }

	@Override
	public final void onResult(ShoutcastInfo info) {
        outer.showTrackInfo(m_audioItem, info);		
	}

	@Override
	public final void onError(String response, int status) {
        // Any code but -3 or -1 returns early and leaves lastBadHtml as is.
        if(status != -3 && status != -1)
        {
            return;
        }
        outer.lastBadHtml = response;
	}

}
