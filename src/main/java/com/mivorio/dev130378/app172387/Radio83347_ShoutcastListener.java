/*
 * Routes a stream info request's outcome for one audio item to its Radio83347: results go to
 * showTrackInfo, errors at most record html.
 */
package com.mivorio.dev130378.app172387;

final class Radio83347_ShoutcastListener implements StreamInfoTask.ResultListener {
    final Radio83347 radio;
    final AudioItem item;

    Radio83347_ShoutcastListener(Radio83347 radio, AudioItem item) {
      this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Codes -1 and -3 keep the html in lastBadHtml; -2 and any other code change nothing.
        switch (errorCode) {
        case -1: {
            radio.lastBadHtml = html;
            break;

        }

        case -3: {
            radio.lastBadHtml = html;
            break;

        }

        case -2: {
            break;
        }

        }
   }
}
