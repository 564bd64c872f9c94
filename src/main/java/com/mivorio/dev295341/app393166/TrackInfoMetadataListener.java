/*
 * Fills the radio's track-info fields from loaded metadata plus the item's title and description,
 * clears the pending lookup and removes dialog 3, then removes and shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev295341.app393166;

final class TrackInfoMetadataListener implements MetadataListener {
    final Radio238921 radio;
    final AudioItem item;

    TrackInfoMetadataListener(Radio238921 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata meta) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = this.item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null.
        if (meta != null) {
            radio.trackInfoArtist = meta.artist;
            radio.trackInfoAlbum = meta.album;
            radio.trackInfoYear = meta.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Dialog 2 is removed and shown again only after every field above is set.
        radio.removeDialog(2);
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
