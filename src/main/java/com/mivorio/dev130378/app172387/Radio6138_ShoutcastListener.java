package com.mivorio.dev130378.app172387;

// extract info from shoutcast url
final class Radio6138_ShoutcastListener implements StreamInfoTask.ResultListener {
    final /* synthetic */ Radio6138 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio6138_ShoutcastListener(Radio6138 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int response) {
        // Only response codes -3 and -1 store the returned html in lastHtml. Any other code leaves
        // it unchanged.
        switch (response) {
            case -3:
                this.this$0.lastHtml = html;
                return;
            case -1:
                this.this$0.lastHtml = html;
                return;
            default:
                return;
        }
    }
}
