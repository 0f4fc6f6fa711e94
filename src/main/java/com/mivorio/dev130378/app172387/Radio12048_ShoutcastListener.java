/*
 * Routes a StreamInfoTask outcome for one AudioItem back to its Radio12048: a result goes to
 * showTrackInfo, and an error goes to onError below.
 */
package com.mivorio.dev130378.app172387;

final class Radio12048_ShoutcastListener implements StreamInfoTask.ResultListener {
    final Radio12048 radio;
    final AudioItem item;

    Radio12048_ShoutcastListener(final Radio12048 radio, final AudioItem item) {
        super();

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo result) {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String html, final int reason) {
        // Only reasons -3 and -1 keep the html in lastBadHtml; any other reason changes nothing.
        switch (reason) {
        case -3:
        case -1:
            this.radio.lastBadHtml = html;
            break;

        }
    }
}
