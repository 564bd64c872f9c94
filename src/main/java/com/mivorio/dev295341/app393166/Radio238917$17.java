package com.mivorio.dev295341.app393166;

/**
 * Shows track info from the item's title and description alone, with every metadata field blank.
 */
final class Radio238917$17 implements Runnable {

	final Radio238917 this$0;
	final AudioItem val$audioItem;

	Radio238917$17(final Radio238917 radio238917, final AudioItem audioItem) {
		this$0 = radio238917;
		val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Radio238917.clearTrackInfo(this$0);
		// Unlike the metadata path, the reset here comes before the fields are set.
		Radio238917.resetTrackInfoState(this$0);
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		Radio238917.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
