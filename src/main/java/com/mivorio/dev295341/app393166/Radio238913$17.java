/*
 * A fallback Runnable for one audio item. It closes dialog 3, clears the pending task and shows
 * dialog 2 with only the item's title and description. Artist, album, year and shoutcast are left
 * empty, and the event is logged as an AssetFileDescriptor error.
 */
package com.mivorio.dev295341.app393166;

final class Radio238913$17 implements Runnable {
  final Radio238913 radio;
  final AudioItem item;
  
  Radio238913$17(Radio238913 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.pendingTrackInfoItem = null;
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
