/*
 * Passes a stream-info result for one AudioItem to showTrackInfoDialog. On failure, it stores the
 * html for two codes.
 */
package com.mivorio.dev130378.app172387;

final class Radio6137_ShoutcastListener implements StreamInfoTask.ResultListener {
    final AudioItem item;
    final Radio6137 radio;

    Radio6137_ShoutcastListener(Radio6137 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // The default label comes first and returns, and cases -1 and -3 leave the switch to reach
        // the assignment below.
        switch (code) {
            default:
                return;
            case -1:
            case -3:
        }
        radio.lastBadHtml = html;
    }
}
