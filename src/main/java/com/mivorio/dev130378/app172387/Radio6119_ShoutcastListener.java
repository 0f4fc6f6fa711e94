/*
 * Hands a stream-info result to the outer radio's showTrackInfo for the bound item.
 */
package com.mivorio.dev130378.app172387;

final class Radio6119_ShoutcastListener implements StreamInfoTask.ResultListener {
final Radio6119 outer;
final AudioItem item;

Radio6119_ShoutcastListener(Radio6119 outer, AudioItem item) {
this.outer = outer;
this.item = item;
}

@Override
public final void onResult(ShoutcastInfo info) {
this.outer.showTrackInfo(this.item, info);
}

@Override
public final void onError(String html, int error) {
// Only codes -3 and -1 record html; all others are ignored.
if ((error == -3) || (error == -1)) this.outer.lastBadHtml = html;
}
}
