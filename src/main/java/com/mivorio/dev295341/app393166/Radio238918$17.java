package com.mivorio.dev295341.app393166;

/**
 * Shows the same track info dialog without metadata. Only title and description come from
 * val$item.
 */
final class Radio238918$17 implements Runnable {
   final Radio238918 this$0;
   final AudioItem val$item;

   Radio238918$17(Radio238918 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Radio238918.access$5200(this.this$0);
      Radio238918.access$5400(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Radio238918.access$5000(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
      // The event label marks this path apart from the MediaMetadata one.
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
