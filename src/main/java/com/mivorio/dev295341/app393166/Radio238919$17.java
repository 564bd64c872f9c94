/*
 * Fallback for when track metadata cannot be read: clears the pending task, fills the track-info
 * fields from the AudioItem alone with empty artist, album and year, then shows dialog 2 and logs
 * the error case.
 */
package com.mivorio.dev295341.app393166;

final class Radio238919$17 implements Runnable
{
	final Radio238919 activity;
	final AudioItem item;

	Radio238919$17(final Radio238919 _activity, final AudioItem _item)
	{
		activity = _activity;
		item = _item;
	}

	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.removeDialog(2);

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;

		activity.showDialog(2);

		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
