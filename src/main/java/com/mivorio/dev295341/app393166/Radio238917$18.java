package com.mivorio.dev295341.app393166;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast instead of any track info.
 */
final class Radio238917$18 implements Runnable {

	final Radio238917 this$0;

	Radio238917$18(final Radio238917 radio238917) {
		this$0 = radio238917;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
