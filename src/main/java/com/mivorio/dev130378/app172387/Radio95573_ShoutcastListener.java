/*
 * Passes a stream info request's outcome for one audio item to Radio95573: results go to
 * showTrackInfo, and error codes -3 and -1 store the html in lastBadHtml.
 */
package com.mivorio.dev130378.app172387;

final class Radio95573_ShoutcastListener
  implements StreamInfoTask.ResultListener
{
  final Radio95573 radio;
  final AudioItem item;

  Radio95573_ShoutcastListener(Radio95573 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.radio.lastBadHtml = html;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.radio.showTrackInfo(this.item, info);
  }
}
