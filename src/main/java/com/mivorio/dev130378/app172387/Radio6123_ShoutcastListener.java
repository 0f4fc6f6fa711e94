package com.mivorio.dev130378.app172387;

/**
 * Forwards stream-info results for val$item to this$0.
 */
final class Radio6123_ShoutcastListener implements StreamInfoTask.ResultListener {
    final Radio6123 this$0;
    final AudioItem val$item;

    Radio6123_ShoutcastListener(final Radio6123 radio6123, final AudioItem val$item) {
        this.this$0 = radio6123;
        this.val$item = val$item;
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
    }

    @Override
    public final void onError(final String trackInfoDescription, final int n) {
        // Only codes -3 and -1 record the description in lastBadHtml. Other error codes are
        // ignored.
        if (n != -3 && n != -1) {
            return;
        }
        this.this$0.lastBadHtml = trackInfoDescription;
    }
}
