/*
 * Ties one AudioItem to the Radio6124 screen for a stream-info request: a result is handed to
 * showTrackInfo with that item, and an error may store the response text in lastBadHtml.
 */
package com.mivorio.dev130378.app172387;

final class Radio6124_ShoutcastListener implements StreamInfoTask.ResultListener {
    final Radio6124 radio;
    final AudioItem item;

    Radio6124_ShoutcastListener(Radio6124 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String text, int code) {
        // Only codes -1 and -3 record the message; any other error code is ignored.
        switch (code) {
            case -1:
            case -3:
                this.radio.lastBadHtml = text;
                break;
        }
    }
}
