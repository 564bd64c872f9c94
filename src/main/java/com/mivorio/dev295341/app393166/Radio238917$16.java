/*
 * Metadata callback for one AudioItem. It closes dialog 3, clears the pending track-info task and
 * item, and fills the Radio238917 track-info fields from the metadata and the item. It then
 * reopens dialog 2 to display them and logs the event.
 */
package com.mivorio.dev295341.app393166;

final class Radio238917$16 implements MetadataListener {

	final Radio238917 radio;
	final AudioItem item;

	Radio238917$16(final Radio238917 radio238917, final AudioItem audioItem) {
		radio = radio238917;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackMetadata != null) {
			radio.trackInfoArtist = trackMetadata.artist;
			radio.trackInfoAlbum = trackMetadata.album;
			radio.trackInfoYear = trackMetadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// Removing dialog 2 before showDialog discards any cached instance, so the dialog is
		// rebuilt with the fields just set.
		radio.removeDialog(2);
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
