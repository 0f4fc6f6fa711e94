/*
 * Passes a stream info request's outcome for one audio item to its Radio6138: results go to
 * showTrackInfo, errors at most record html.
 */
package com.mivorio.dev130378.app172387;

// extract info from shoutcast url
final class Radio6138_ShoutcastListener implements StreamInfoTask.ResultListener {
    final Radio6138 radio;
    final AudioItem item;

    Radio6138_ShoutcastListener(Radio6138 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.radio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int response) {
        // Only codes -3 and -1 store the html in lastHtml; any other code leaves lastHtml
        // unchanged.
        switch (response) {
            case -3:
                this.radio.lastHtml = html;
                return;
            case -1:
                this.radio.lastHtml = html;
                return;
            default:
                return;
        }
    }
}
