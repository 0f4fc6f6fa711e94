package com.mivorio.dev130378.app172387;

final class Radio6127_ShoutcastListener implements StreamInfoTask.ResultListener {

  final Radio6127 this$0;
  final AudioItem val$audioItem;

  Radio6127_ShoutcastListener(Radio6127 activity, AudioItem audioitem) {
    this$0 = activity;
    val$audioItem = audioitem;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastinfo) {
    this$0.showTrackInfo(val$audioItem, shoutcastinfo);
  }

  @Override
  public final void onError(String s, int i) {
    // Only failure codes -3 and -1 keep the returned text in lastBadHtml; every other code is
    // ignored.
    if (i != -3 && i != -1) {
      return;
    } else {
      this$0.lastBadHtml = s;
      return;
    }
  }

}
