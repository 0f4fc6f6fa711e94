package com.mivorio.dev130378.app172387;

final class Radio95573_ShoutcastListener
  implements StreamInfoTask.ResultListener
{
  final Radio95573 this$0;
  final AudioItem val$item;

  Radio95573_ShoutcastListener(Radio95573 paramRadio95573, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio95573;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only result codes -3 and -1 keep the returned text in lastBadHtml. Other codes leave it
    // unchanged.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }

  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    this.this$0.showTrackInfo(this.val$item, paramShoutcastInfo);
  }
}
