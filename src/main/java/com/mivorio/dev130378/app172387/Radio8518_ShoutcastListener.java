/*
 * Forwards a result for one audio item to Radio8518.showTrackInfo; errors change only lastBadHtml,
 * and only for some codes.
 */
package com.mivorio.dev130378.app172387;

// Receives the result of a stream info request.
final class Radio8518_ShoutcastListener implements StreamInfoTask.ResultListener {
	final Radio8518 radio;
	final AudioItem item;
	
	Radio8518_ShoutcastListener(Radio8518 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(final String htmlContent, final int errorType) {
		// Codes -3 and -1 keep the html in lastBadHtml; every other code does nothing.
		switch (errorType) {
			case -3:
			case -1:
				radio.lastBadHtml = htmlContent;
				break;
				
			default:
		}
	}
}
