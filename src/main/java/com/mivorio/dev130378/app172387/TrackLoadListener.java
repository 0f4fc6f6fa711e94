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
    public final void onError(String name, int http_status_code) {
        // Only codes -3 and -1 record the name in lastBadUrl; all other errors are ignored.
        if (http_status_code == -3 || http_status_code == -1) {
            radio.lastBadUrl = name;
        }
    }
}
