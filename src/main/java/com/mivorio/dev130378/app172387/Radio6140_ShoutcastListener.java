package com.mivorio.dev130378.app172387;

final class Radio6140_ShoutcastListener implements StreamInfoTask.ResultListener {
    final Radio6140 this$0;
    final AudioItem val$item;

    Radio6140_ShoutcastListener(final Radio6140 radio6140, final AudioItem val$item) {
        this.this$0 = radio6140;
        this.val$item = val$item;
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
    }

    @Override
    public final void onError(final String badHtml, final int n) {
        // Codes -1 and -3 both record the HTML in lastBadHtml. Any other code is ignored.
        switch (n) {
            case -1: {
                this.this$0.lastBadHtml = badHtml;
            }
            case -3: {
                this.this$0.lastBadHtml = badHtml;
                return;
            }
            default: {
            }
        }
    }
}
