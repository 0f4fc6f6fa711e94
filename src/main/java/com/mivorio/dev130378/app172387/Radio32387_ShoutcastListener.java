package com.mivorio.dev130378.app172387;

final class Radio32387_ShoutcastListener
	implements StreamInfoTask.ResultListener
{
	final Radio32387 this$0;
	final AudioItem finalItem;

	Radio32387_ShoutcastListener(Radio32387 tmpThis, AudioItem item)
	{
		this.this$0 = tmpThis;
		this.finalItem = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		this.this$0.showTrackInfo(this.finalItem, info);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode)
		{
			// Only codes -3 and -1 keep the returned html on the activity; other codes are
			// ignored.
			case -3:
			case -1:
				this.this$0.lastBadHtml = html;
				break;
		}
	}
}
