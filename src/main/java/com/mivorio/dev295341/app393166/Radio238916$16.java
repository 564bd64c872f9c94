/*
 * Metadata callback that closes dialog 3 and clears the pending info request, then fills the
 * activity's track info fields from the item and the loaded metadata. It resets the scroll
 * position, recreates dialog 2 to show the fields and logs an analytics event.
 */
package com.mivorio.dev295341.app393166;

final class Radio238916$16 implements MetadataListener {
	final Radio238916 radio;
	final AudioItem item;

	Radio238916$16(Radio238916 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;

		// Add properties to track info
		radio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings rather than null.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;

		// Show dialog
		radio.showingTrackInfo = true;
		// Removing the dialog first makes showDialog build dialog 2 afresh from the new fields
		// instead of reusing a cached one.
		radio.removeDialog(2);
		radio.showDialog(2);

		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
