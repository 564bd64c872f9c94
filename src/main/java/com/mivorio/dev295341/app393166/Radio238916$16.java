package com.mivorio.dev295341.app393166;

final class Radio238916$16 implements MetadataCallback {
	final Radio238916 radio;
	final AudioItem item;

	Radio238916$16(Radio238916 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(TrackMetadata metadata) {
		radio.removeDialog(3);
		Radio238916.access$5200(radio);

		// Add properties to track info
		radio.trackInfoTitle = item.title;
		// Without metadata, the fields are set to empty strings so values from the previous track
		// are not shown.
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
		// The Shoutcast field is always cleared on this path. Title and description come from the
		// item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio238916.access$5000(radio);

		// Show dialog
		radio.showingTrackInfo = true;
		Radio238916.access$5400(radio);
		radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
