/*
 * Passes stream-info results to showTrackInfo for the bound item, and keeps response text from
 * some errors.
 */
package com.mivorio.dev130378.app172387;

final class Radio32386_ShoutcastListener implements StreamInfoTask.ResultListener {
   final Radio32386 radio;
   final AudioItem item;

   Radio32386_ShoutcastListener(Radio32386 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo info) {
      this.radio.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String response, int errorCode) {
      // Codes -3 and -1 fall through into an empty default; any other code changes nothing.
      switch(errorCode) {
      case -3:
      case -1:
         this.radio.lastBadHtml = response;
      default:
      }
   }
}
