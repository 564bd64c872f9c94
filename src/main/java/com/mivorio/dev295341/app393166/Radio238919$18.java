/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev295341.app393166;

import android.widget.Toast;

final class Radio238919$18 implements Runnable
{
	final Radio238919 activity;

	Radio238919$18(final Radio238919 _activity)
	{
		activity = _activity;
	}

	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
