/*
 * Shows track info once metadata arrives. It closes dialog 3, clears the screen's pending task and
 * item, and sets the title and description from the item and artist, album and year from the
 * metadata. It then rebuilds dialog 2 with these values and logs an analytics event.
 */
package com.mivorio.dev295341.app393166;

final class TrackMetadataListener implements MetadataListener {
    final Radio238912 radio;
    final AudioItem item;

    TrackMetadataListener(Radio238912 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // With null metadata, artist, album and year are set to empty strings, so values from a
        // previous track are not shown.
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
        // Removing dialog 2 first makes `showDialog` create it afresh instead of reusing the
        // cached dialog with the old text.
        radio.removeDialog(2);
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
