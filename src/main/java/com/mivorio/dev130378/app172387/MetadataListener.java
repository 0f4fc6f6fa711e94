/*
 * Connects a StreamInfoTask to the Radio6135 screen for one AudioItem. A ShoutcastInfo result goes
 * to showTrackInfo together with that item, and an error can only update lastBadHtml.
 */
package com.mivorio.dev130378.app172387;

final class MetadataListener implements StreamInfoTask.ResultListener
{
	private final Radio6135         radio;
	private final AudioItem item;

	MetadataListener(final Radio6135         radio,
	                                    final AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo info)
	{
		radio.showTrackInfo(item,
		                    info);
	}

	@Override
	public final void onError(final String html,
	                            final int failureType)
	{
		// only these failure types keep the received html
		switch (failureType)
		{
			// Any other failure type matches no case, so lastBadHtml keeps its earlier value.
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
		}
	}
}
