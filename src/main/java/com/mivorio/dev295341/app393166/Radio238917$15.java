package com.mivorio.dev295341.app393166;

/**
 * Shows stream info for the given item, or keeps the error HTML for some error types.
 */
final class Radio238917$15 implements StreamInfoTask.LoadListener {

	final Radio238917 this$0;
	final AudioItem val$audioItem;

	Radio238917$15(final Radio238917 radio238917, final AudioItem audioItem) {
		this$0 = radio238917;
		val$audioItem = audioItem;
	}

	@Override
	public final void onStreamInfoLoaded(StreamInfo streamInfo) {
		this$0.showTrackInfo(val$audioItem, streamInfo);
	}

	@Override
	public final void onStreamInfoError(String html, int errorType) {
		// Only error types -3 and -1 keep the HTML. Other errors are ignored.
		if ((errorType == -3) || (errorType == -1)) {
			this$0.lastBadTrackInfoHtml = html;
		}
	}
}
