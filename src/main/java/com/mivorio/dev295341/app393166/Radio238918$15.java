/*
 * Stream info callback that forwards a loaded result for item to the owning Radio238918 screen,
 * and on some errors keeps the returned HTML.
 */
package com.mivorio.dev295341.app393166;

/**
 * Passes a finished stream info download for item on to showTrackInfo.
 */
final class Radio238918$15 implements StreamInfoTask.LoadListener {
   final Radio238918 radio;
   final AudioItem item;

   Radio238918$15(Radio238918 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onLoaded(StreamInfo result) {
      this.radio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onLoadError(String html, int reason) {
      // Only reason codes -3 and -1 store the HTML; other errors are ignored.
      if(reason == -3 || reason == -1)
         this.radio.lastBadTrackInfoHtml = html;

   }
}
