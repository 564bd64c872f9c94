/*
 * A metadata callback for one audio item. It closes dialog 3 and clears the pending track-info
 * task, then fills the activity's track-info fields from the item and the metadata. When the
 * metadata is null it uses empty strings instead. It then resets the scroll position and shows
 * dialog 2 again.
 */
package com.mivorio.dev295341.app393166;

final class Radio238913$16 implements MetadataListener {
  final Radio238913 radio;
  final AudioItem item;
  
  Radio238913$16(Radio238913 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.pendingTrackInfoItem = null;
    this.radio.trackInfoTitle = this.item.title;
    // A null metadata is still shown, with artist, album and year left empty.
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
    this.radio.showingTrackInfo = true;
    // Dialog 2 is removed before it is shown, so it is rebuilt from the fields just set.
    this.radio.removeDialog(2);
    this.radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
