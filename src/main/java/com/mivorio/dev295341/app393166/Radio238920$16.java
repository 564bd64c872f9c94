/*
 * Fills the radio's track-info fields from one item and its loaded metadata, using empty strings
 * if there is no metadata, then shows the track-info dialog again.
 */
package com.mivorio.dev295341.app393166;

final class Radio238920$16
  implements MetadataListener
{
  final Radio238920 radio;
  final AudioItem item;

  Radio238920$16(Radio238920 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    // Removing dialog 3 and clearing infoTask and pendingItem marks the lookup as finished before
    // the fields are filled.
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    this.radio.pendingItem = null;
    this.radio.trackInfoTitle = this.item.title;
    if (metadata != null)
    {
      this.radio.trackInfoArtist = metadata.artist;
      this.radio.trackInfoAlbum = metadata.album;
      this.radio.trackInfoYear = metadata.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.trackInfoShowing = true;
    // Removing dialog 2 before showDialog makes the Activity rebuild it from the new fields
    // instead of showing a cached copy.
    this.radio.removeDialog(2);
    this.radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
