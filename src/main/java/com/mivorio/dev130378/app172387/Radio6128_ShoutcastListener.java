/*
 * Hands a stream-info result for one AudioItem to the radio's showTrackInfo. On failure, it keeps
 * the html only for two codes.
 */
package com.mivorio.dev130378.app172387;

final class Radio6128_ShoutcastListener implements StreamInfoTask.ResultListener
{
	final Radio6128 radio;
	
	final AudioItem item;
	
	Radio6128_ShoutcastListener(Radio6128 activity, AudioItem audioItem)
	{
		super();
		this.radio = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info)
	{
		this.radio.showTrackInfo(this.item, info);
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		// Any other error code leaves lastBadHtml unchanged.
		if ((errorCode == -3) || (errorCode == -1)) {
			this.radio.lastBadHtml = html;
		}
	}
}
