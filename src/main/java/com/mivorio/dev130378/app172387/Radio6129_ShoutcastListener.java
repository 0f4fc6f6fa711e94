/*
 * Routes a stream-info outcome for one AudioItem to the owner. Success goes to showTrackInfo, and
 * a failure with code -1 or -3 stores the html in lastBadHtml.
 */
package com.mivorio.dev130378.app172387;

final class Radio6129_ShoutcastListener implements StreamInfoTask.ResultListener {
    final Radio6129 owner;

    final AudioItem item;

    Radio6129_ShoutcastListener(Radio6129 radio, AudioItem item) {
        super();
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        // Passes the captured item along with the result to showTrackInfo.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -1:
            case -3:
                owner.lastBadHtml = html;
                break;
            // Code -2 is named here but shares the default path, so, like any unlisted code, it
            // leaves lastBadHtml unchanged.
            case -2:
            default:
                break;
        }
    }
}
