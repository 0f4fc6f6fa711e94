/*
 * A result is handed to the radio's showTrackInfo with the bound item; an error matters for only
 * two codes.
 */
package com.mivorio.dev130378.app172387;

/**
 * Forwards stream-info results for item to radio.
 */
final class Radio6123_ShoutcastListener implements StreamInfoTask.ResultListener {
    final Radio6123 radio;
    final AudioItem item;

    Radio6123_ShoutcastListener(final Radio6123 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        this.radio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Codes other than -3 and -1 return at once; for those two codes, the html replaces
        // lastBadHtml.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this.radio.lastBadHtml = html;
    }
}
