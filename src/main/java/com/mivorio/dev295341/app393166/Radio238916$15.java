package com.mivorio.dev295341.app393166;

final class Radio238916$15 implements StreamInfoTask.LoadListener {
	final Radio238916 radio;
	final AudioItem item;

	Radio238916$15(Radio238916 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoadError(String s, int i) {
		// Remember the URL for these two status codes
		switch (i) {
		case -3:
		case -1:
			// Codes -3 and -1 keep the URL in lastBadHtml. All other codes are ignored.
			radio.lastBadHtml = s;
			break;

		default:
			break;
		}
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}
}
