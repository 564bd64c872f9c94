/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev295341.app393166;

import android.widget.Toast;

final class Radio238916$18 implements Runnable {
	final Radio238916 radio;

	Radio238916$18(Radio238916 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
