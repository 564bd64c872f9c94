/*
 * Shows track info from the item alone when a lookup fails: it clears the lookup state, leaves the
 * artist, album and year fields empty, and logs an error event.
 */
package com.mivorio.dev295341.app393166;

final class Radio238920$17
  implements Runnable
{
  final Radio238920 radio;
  final AudioItem item;

  Radio238920$17(Radio238920 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    this.radio.pendingItem = null;
    // Dialog 2 is removed before the fields change and shown again afterwards, so it is rebuilt
    // with the new values.
    this.radio.removeDialog(2);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.trackInfoShowing = true;
    this.radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
