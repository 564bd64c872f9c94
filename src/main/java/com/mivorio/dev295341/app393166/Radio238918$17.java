/*
 * Fallback that ends a pending track info lookup and opens the same info dialog without metadata.
 */
package com.mivorio.dev295341.app393166;

/**
 * Shows the same track info dialog without metadata. Only title and description come from
 * item.
 */
final class Radio238918$17 implements Runnable {
   final Radio238918 radio;
   final AudioItem item;

   Radio238918$17(Radio238918 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.trackInfoItem = null;
      // Dialog 2 is removed so that showDialog rebuilds it from the fields set below.
      this.radio.removeDialog(2);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
      Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
