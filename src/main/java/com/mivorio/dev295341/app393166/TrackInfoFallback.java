/*
 * Fallback track-info display for Radio238912. It closes dialog 3 and clears the pending task and
 * item, then fills the track-info fields from the item's title and description only, leaving the
 * other fields empty. Finally it rebuilds dialog 2 and logs an analytics event marking the error
 * path.
 */
package com.mivorio.dev295341.app393166;

final class TrackInfoFallback implements Runnable {
    final Radio238912 radio;
    final AudioItem item;

    TrackInfoFallback(Radio238912 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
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
