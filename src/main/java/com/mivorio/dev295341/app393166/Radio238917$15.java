/*
 * Callback for a StreamInfoTask started for one AudioItem. A loaded StreamInfo is shown through
 * the owning Radio238917, and error codes -3 or -1 keep the returned HTML there.
 */
package com.mivorio.dev295341.app393166;

final class Radio238917$15 implements StreamInfoTask.LoadListener {

	final Radio238917 radio;
	final AudioItem item;

	Radio238917$15(final Radio238917 radio238917, final AudioItem audioItem) {
		radio = radio238917;
		item = audioItem;
	}

	@Override
	public final void onLoaded(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onLoadError(String html, int errorType) {
		// Any other error code leaves lastBadTrackInfoHtml unchanged.
		if ((errorType == -3) || (errorType == -1)) {
			radio.lastBadTrackInfoHtml = html;
		}
	}
}
