/*
 * Passes a stream-info result for one AudioItem to showTrackInfo. A failure stores the html only
 * for codes -3 and -1.
 */
package com.mivorio.dev130378.app172387;

final class Radio6130_ShoutcastListener implements StreamInfoTask.ResultListener {
    final Radio6130 radio;
    final AudioItem item;

    Radio6130_ShoutcastListener(Radio6130 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // All other codes are ignored and keep the previous lastBadHtml.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }

}
