/*
 * Passes a stream-info result for one AudioItem to showTrackInfo. On failure, it keeps the html
 * only for the error codes tested below.
 */
package com.mivorio.dev130378.app172387;

final class Radio6127_ShoutcastListener implements StreamInfoTask.ResultListener {

  final Radio6127 radio;
  final AudioItem item;

  Radio6127_ShoutcastListener(Radio6127 activity, AudioItem item) {
    radio = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info) {
    radio.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String html, int errorCode) {
    // Any code other than -3 and -1 returns at once and leaves lastBadHtml as it was.
    if (errorCode != -3 && errorCode != -1) {
      return;
    } else {
      radio.lastBadHtml = html;
      return;
    }
  }

}
