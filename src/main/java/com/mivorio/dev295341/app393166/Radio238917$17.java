/*
 * Runnable for one AudioItem that opens the track-info dialog with only the item's title and
 * description. Artist, album, year and the shoutcast field are left blank, and the event is logged
 * under an AssetFileDescriptor error label.
 */
package com.mivorio.dev295341.app393166;

final class Radio238917$17 implements Runnable {

	final Radio238917 radio;
	final AudioItem item;

	Radio238917$17(final Radio238917 radio238917, final AudioItem audioItem) {
		radio = radio238917;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		// Dialog 2 is removed before the fields are set, unlike in the metadata callback, but the
		// showDialog at the end still builds it from the new values.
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
