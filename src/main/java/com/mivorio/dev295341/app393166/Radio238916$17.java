/*
 * Fallback when track metadata can't be read: it closes dialog 3, clears the pending request,
 * shows dialog 2 with only the item's title and description, and logs this error case.
 */
package com.mivorio.dev295341.app393166;

final class Radio238916$17 implements Runnable {
	final Radio238916 radio;
	final AudioItem item;

	Radio238916$17(Radio238916 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		// Dialog 2 is removed before its fields change, so showDialog below creates it anew.
		radio.removeDialog(2);

		// Show track info without metadata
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
