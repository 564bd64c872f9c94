package com.mivorio.dev295341.app393166;

/**
 * Passes a finished stream info download for val$item on to access$3100.
 */
final class Radio238918$15 implements StreamInfoLoader.DownloadListener {
   final Radio238918 this$0;
   final AudioItem val$item;

   Radio238918$15(Radio238918 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onComplete(StreamInfo result) {
      Radio238918.access$3100(this.this$0, this.val$item, result);
   }

   @Override
   public final void onError(String html, int reason) {
      // Only reasons -3 and -1 keep the html. Other reasons leave lastBadTrackInfoHtml unchanged.
      if(reason == -3 || reason == -1)
         this.this$0.lastBadTrackInfoHtml = html;

   }
}
