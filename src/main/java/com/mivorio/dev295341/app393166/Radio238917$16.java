package com.mivorio.dev295341.app393166;

/**
 * Fills the track-info fields from the item and its metadata, then shows dialog 2.
 */
final class Radio238917$16 implements MetadataListener {

	final Radio238917 this$0;
	final AudioItem val$audioItem;

	Radio238917$16(final Radio238917 radio238917, final AudioItem audioItem) {
		this$0 = radio238917;
		val$audioItem = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		// Dialog 3 is dismissed before the fields are refilled and dialog 2 is shown.
		this$0.removeDialog(3);
		Radio238917.clearTrackInfo(this$0);
		this$0.trackInfoTitle = val$audioItem.title;
		// Null metadata leaves artist, album and year blank instead of keeping old values.
		if (trackMetadata != null) {
			this$0.trackInfoArtist = trackMetadata.artist;
			this$0.trackInfoAlbum = trackMetadata.album;
			this$0.trackInfoYear = trackMetadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		Radio238917.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		// Here the reset comes after the views are updated and showingTrackInfo is set.
		Radio238917.resetTrackInfoState(this$0);
		this$0.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
