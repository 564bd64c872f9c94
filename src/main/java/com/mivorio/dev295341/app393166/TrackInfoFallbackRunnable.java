/*
 * Shows the track-info dialog using only the item's own title and description, with empty artist,
 * album, year and shoutcast fields. It removes dialogs 3 and 2 and clears the pending lookup
 * before showing dialog 2, then logs an analytics event.
 */
package com.mivorio.dev295341.app393166;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio238921 radio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio238921 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.removeDialog(2);
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
