package com.mivorio.dev130378.app172387;

/**
 * Receives stream info for one audio item and shows it on the activity.
 */
final class Radio6128_ShoutcastListener implements StreamInfoTask.ResultListener
{
	final Radio6128 this$0;
	
	final AudioItem val$audioItem;
	
	Radio6128_ShoutcastListener(Radio6128 activity, AudioItem audioItem)
	{
		super();
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info)
	{
		this.this$0.showTrackInfo(this.val$audioItem, info);
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the returned HTML. Other errors are ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			this.this$0.lastBadHtml = html;
		}
	}
}
