package com.mivorio.dev130378.app172387;

final class Radio6120_ShoutcastListener implements StreamInfoTask.ResultListener {
    final /* synthetic */ Radio6120 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio6120_ShoutcastListener(Radio6120 radio6120, AudioItem audioitem) {
        this.this$0 = radio6120;
        this.val$item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        this.this$0.showTrackInfo(this.val$item, shoutcastinfo);
    }

    /**
     * Codes -3 and -1 keep the returned text in lastBadHtml; -2 and any other code are ignored.
     */
    @Override
    public final void onError(String s, int i) {
        switch (i) {
        case -3:
        case -1:
            this.this$0.lastBadHtml = s;
            break;

        case -2:
        default:
            return;
        }
    }
}
