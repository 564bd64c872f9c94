/*
 * Receives the outcome of a StreamInfoTask for one AudioItem: on success the item and its
 * StreamInfo go to the activity's showTrackInfo, and some failures record the failed URL on the
 * activity.
 */
package com.mivorio.dev295341.app393166;

final class Radio238919$15 implements StreamInfoTask.LoadListener
{
	final Radio238919 activity;
	final AudioItem item;

	Radio238919$15(final Radio238919 _activity, final AudioItem _item)
	{
		activity = _activity;
		item = _item;
	}

	@Override
	public final void onLoaded(StreamInfo info)
	{
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onLoadError(String downloadedUrl, int reason)
	{
		// Only reasons -3 and -1 keep the URL
		if (-3 == reason || -1 == reason)
		{
			activity.lastBadHtml = downloadedUrl;
		}
	}
}
