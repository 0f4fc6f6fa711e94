package com.mivorio.dev130378.app172387;

/* synthetic */ final class Radio6130_ShoutcastListener implements StreamInfoTask.ResultListener {
    final /* synthetic */ Radio6130 radio;
    final /* synthetic */ AudioItem val$item;

    Radio6130_ShoutcastListener(Radio6130 radio, AudioItem audioItem) {
        this.radio = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }

}
