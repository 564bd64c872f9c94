/*
 * Fills the activity's track-info fields for one AudioItem once its metadata arrives, then
 * rebuilds and shows dialog 2 and logs the event; null metadata leaves artist, album and year
 * empty.
 */
package com.mivorio.dev295341.app393166;

final class Radio238919$16 implements MetadataListener
{
	final Radio238919 activity;
	final AudioItem item;

	Radio238919$16(final Radio238919 _activity, final AudioItem _item)
	{
		activity = _activity;
		item = _item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		activity.removeDialog(3);

		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;

		if (null != metadata)
		{
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;

		// Removing the dialog before showing it makes the activity create dialog 2 afresh with the
		// fields set above.
		activity.removeDialog(2);

		activity.showDialog(2);

		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
