/*
 * Hands a stream info request's result for one audio item to Radio8517.showTrackInfo, and keeps
 * some error messages.
 */
package com.mivorio.dev130378.app172387;

final class Radio8517_ShoutcastListener implements StreamInfoTask.ResultListener {
	Radio8517_ShoutcastListener(Radio8517 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onError(String message, int errorCode) {
		// Codes -3 and -1 store the message in lastBad7Html; others are ignored.
		switch (errorCode) {
			case -3:
			case -1: {
				radio.lastBad7Html = message;
			}

			return;
		}
	}
	@Override
	public final void onResult(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	final Radio8517 radio;
	final AudioItem item;
}
