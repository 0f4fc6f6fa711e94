package com.mivorio.dev130378.app172387;

final class TrackLoadListener implements StreamInfoTask.ResultListener {

    final Radio6136 radio;
    final AudioItem item;

    TrackLoadListener(Radio6136 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the URL in lastBadUrl; all other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadUrl = url;
        }
    }
}
