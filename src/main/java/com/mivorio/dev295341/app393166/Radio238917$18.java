/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev295341.app393166;

import android.widget.Toast;

final class Radio238917$18 implements Runnable {

	final Radio238917 radio;

	Radio238917$18(final Radio238917 radio238917) {
		radio = radio238917;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
