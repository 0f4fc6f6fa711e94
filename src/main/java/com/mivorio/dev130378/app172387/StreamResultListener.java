/*
 * Passes stream-info results for one AudioItem back to Radio32385: on success, the ShoutcastInfo
 * goes to onTrackInfoLoaded together with the item this listener was built for, so the result
 * stays tied to the right track.
 */
package com.mivorio.dev130378.app172387;

final class StreamResultListener implements StreamInfoTask.ResultListener {
    final Radio32385 radio;
    final AudioItem item;
    StreamResultListener(Radio32385 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        radio.onTrackInfoLoaded(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are
        // dropped.
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
}
