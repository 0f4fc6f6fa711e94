/*
 * Passes a stream-info result for one AudioItem to showTrackInfoDialog. On failure, only error
 * codes -3 and -1 store the html in lastBadHtml.
 */
package com.mivorio.dev130378.app172387;

final class Radio6126_ShoutcastListener implements StreamInfoTask.ResultListener {
    final Radio6126 radio;
    final AudioItem item;

    Radio6126_ShoutcastListener(Radio6126 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {

        radio.showTrackInfoDialog(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int error) {

        switch (error) {

            case -3:
            case -1: {

                radio.lastBadHtml = html;
            }
            // Cases -3 and -1 fall through into this empty default after storing the html.
            default: {

                break;
            }
        }
    }
}
