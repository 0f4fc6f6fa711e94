/*
 * Passes the outcome of a stream info request for one item back to the screen. A result goes to
 * showTrackInfo with that item, and some errors keep the returned HTML.
 */
package com.mivorio.dev130378.app172387;

final class Radio6140_ShoutcastListener implements StreamInfoTask.ResultListener {
    final Radio6140 radio;
    final AudioItem item;

    Radio6140_ShoutcastListener(final Radio6140 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        this.radio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(final String badHtml, final int errorCode) {
        // Codes -1 and -3 both record the HTML in lastBadHtml. Any other code is ignored.
        switch (errorCode) {
            // There is no break here, so -1 falls through into the -3 case, which assigns the same
            // value again and returns.
            case -1: {
                this.radio.lastBadHtml = badHtml;
            }
            case -3: {
                this.radio.lastBadHtml = badHtml;
                return;
            }
            default: {
            }
        }
    }
}
