package com.mivorio.dev295341.app393166;

/**
 * Fills the track info fields for val$item from loaded metadata, then shows dialog 2 in place of
 * dialog 3.
 */
final class Radio238918$16 implements MetadataListener {
   final Radio238918 this$0;
   final AudioItem val$item;

   Radio238918$16(Radio238918 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata result) {
      this.this$0.removeDialog(3);
      Radio238918.access$5200(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // Without metadata, artist, album and year are emptied so no values from an earlier track
      // remain.
      if(result != null) {
         this.this$0.trackInfoArtist = result.artist;
         this.this$0.trackInfoAlbum = result.album;
         this.this$0.trackInfoYear = result.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Radio238918.access$5000(this.this$0);
      this.this$0.showingTrackInfo = true;
      Radio238918.access$5400(this.this$0);
      this.this$0.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
