/*
 * Relays a stream-info result to the radio's showTrackInfo for the bound item, and keeps err text
 * from some failures.
 */
package com.mivorio.dev130378.app172387;

final class Radio32384_ShoutcastListener implements StreamInfoTask.ResultListener {
    final Radio32384 radio;
    final AudioItem item;

    Radio32384_ShoutcastListener(Radio32384 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String err, int errLevel) {
        // Levels -1 and -3 write lastBadHtml; there is no default, so other levels do nothing.
        switch (errLevel) {
            case -1:
            case -3: {
                radio.lastBadHtml = err;
                break;
            }
        }
    }
}
