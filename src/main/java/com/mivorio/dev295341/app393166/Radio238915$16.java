/*
 * Fills the radio's track-info fields for one item and shows dialog 2. Artist, album and year come
 * from the metadata, or are empty strings when it is null, while title and description come from
 * the item. Dialog 3, the pending task and the pending item are cleared first.
 */
package com.mivorio.dev295341.app393166;

final class Radio238915$16 implements MetadataListener {

  final AudioItem item;
  final Radio238915 radio;

  Radio238915$16(Radio238915 radio, AudioItem audioitem) {
    super();
    this.radio = radio;
    item = audioitem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.pendingTrackItem = null;
    radio.trackInfoTitle = item.title;
    if (metadata != null) {
      radio.trackInfoArtist = metadata.artist;
      radio.trackInfoAlbum = metadata.album;
      radio.trackInfoYear = metadata.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    // Removing dialog 2 before showing it discards the cached dialog, so it is rebuilt with the
    // new fields.
    radio.removeDialog(2);
    radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
