/*
 * Forwards a stream-info result to showTrackInfo for the bound item, and stores html from chosen
 * error codes in lastBadHtml.
 */
package com.mivorio.dev130378.app172387;

final class Radio32387_ShoutcastListener
	implements StreamInfoTask.ResultListener
{
	final Radio32387 radio;
	final AudioItem item;

	Radio32387_ShoutcastListener(Radio32387 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		this.radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Other codes match no case, so lastBadHtml keeps its value.
		switch (errorCode)
		{
			case -3:
			case -1:
				this.radio.lastBadHtml = html;
				break;
		}
	}
}
