/*
 * Fallback that shows dialog 2 with only the item's title and description, leaving artist, album,
 * year and Shoutcast empty. Before that it removes dialog 3 and clears the pending task and item,
 * and the event is logged as an AssetFileDescriptor error.
 */
package com.mivorio.dev295341.app393166;

final class Radio238915$17 implements Runnable {

  final AudioItem item;
  final Radio238915 radio;

  Radio238915$17(Radio238915 radio, AudioItem audioitem) {
    super();
    this.radio = radio;
    item = audioitem;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.pendingTrackItem = null;
    radio.removeDialog(2);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
