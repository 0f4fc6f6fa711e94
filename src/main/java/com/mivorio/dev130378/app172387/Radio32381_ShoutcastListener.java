/*
 * Forwards a stream-info result to the radio's showTrackInfo for the bound item; errors only
 * record html.
 */
package com.mivorio.dev130378.app172387;

final class Radio32381_ShoutcastListener implements StreamInfoTask.ResultListener {
   final Radio32381 radio;
   final AudioItem item;

   Radio32381_ShoutcastListener(Radio32381 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo info) {
      this.radio.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only codes -3 and -1 write lastBadHtml; any other code leaves it unchanged.
      if(errorCode == -3 || errorCode == -1) {
         this.radio.lastBadHtml = html;
      }

   }
}
