/*
 * Passes a stream-info result for one AudioItem to the Radio6120 screen's showTrackInfo; errors
 * only ever touch lastBadHtml.
 */
package com.mivorio.dev130378.app172387;

final class Radio6120_ShoutcastListener implements StreamInfoTask.ResultListener {
    final Radio6120 radio;
    final AudioItem item;

    Radio6120_ShoutcastListener(Radio6120 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    /**
     * Codes -3 and -1 keep the returned text in lastBadHtml; -2 and any other code are ignored.
     */
    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
        case -3:
        case -1:
            this.radio.lastBadHtml = html;
            break;

        case -2:
        default:
            // Returning here leaves lastBadHtml holding whatever text an earlier -3 or -1 error
            // stored.
            return;
        }
    }
}
