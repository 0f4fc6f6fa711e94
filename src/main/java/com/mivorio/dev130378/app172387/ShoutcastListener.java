/*
 * Receives the stream-info lookup result for one audio item and passes it to the owner, which
 * shows the track info dialog; for error codes -3 and -1 only, it keeps the returned HTML on the
 * owner.
 */
package com.mivorio.dev130378.app172387;

final class ShoutcastListener implements StreamInfoTask.ResultListener {
  
  Radio6139 owner;
  private AudioItem item;
  
  ShoutcastListener(Radio6139 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo) {
    this.owner.showTrackInfoDialog(this.item, shoutcastInfo);
  }
  
  @Override
  public final void onError(String html, int errorCode) {
    if (errorCode == -3
        || errorCode == -1) {
      owner.lastBadHtml = html;
    }
  }
}
