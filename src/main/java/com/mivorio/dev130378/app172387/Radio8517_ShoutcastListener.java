package com.mivorio.dev130378.app172387;

final class Radio8517_ShoutcastListener implements StreamInfoTask.ResultListener {
	Radio8517_ShoutcastListener(Radio8517 arg1, AudioItem arg2) {
		this$0 = arg1;
		val$item = arg2;
	}
	@Override
	public final void onError(String message, int messageId) {
		// Only message ids -3 and -1 record the message; any other id is ignored.
		switch (messageId) {
			case -3:
			case -1: {
				this$0.lastBad7Html = message;
			}

			return;
		}
	}
	@Override
	public final void onResult(ShoutcastInfo info) {
		// A successful result is passed straight back to the activity with the item it was fetched
		// for.
		this$0.showTrackInfo(val$item, info);
	}

	final Radio8517 this$0;
	final AudioItem val$item;
}
