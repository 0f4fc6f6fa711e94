package com.mivorio.dev130378.app172387;

final class Radio32381_ShoutcastListener implements StreamInfoTask.ResultListener {
   final Radio32381 this$0;
   final AudioItem val$audioItem;

   Radio32381_ShoutcastListener(Radio32381 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$audioItem = item;
   }

   @Override
   public final void onResult(ShoutcastInfo info) {
      this.this$0.showTrackInfo(this.val$audioItem, info);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; all other errors are
      // ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadHtml = html;
      }

   }
}
