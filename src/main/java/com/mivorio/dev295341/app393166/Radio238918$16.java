/*
 * Metadata callback that ends a pending track info lookup and opens the info dialog. It clears the
 * task and item fields, takes title and description from the item, and fills artist, album and
 * year from the result or with empty strings when the result is null. It then resets the scroll
 * position and logs an analytics event.
 */
package com.mivorio.dev295341.app393166;

/**
 * Fills the track info fields for item from loaded metadata, then shows dialog 2 in place of
 * dialog 3.
 */
final class Radio238918$16 implements MetadataListener {
   final Radio238918 radio;
   final AudioItem item;

   Radio238918$16(Radio238918 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata result) {
      // Dialog 3 is dismissed first, so it is gone before the info dialog opens.
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.trackInfoItem = null;
      this.radio.trackInfoTitle = this.item.title;
      if(result != null) {
         this.radio.trackInfoArtist = result.artist;
         this.radio.trackInfoAlbum = result.album;
         this.radio.trackInfoYear = result.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      // Removing dialog 2 before showing it makes the activity build it afresh from the new field
      // values instead of reusing a cached one.
      this.radio.removeDialog(2);
      this.radio.showDialog(2);
      Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
