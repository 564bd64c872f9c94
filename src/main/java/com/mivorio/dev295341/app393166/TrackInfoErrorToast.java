package com.mivorio.dev295341.app393166;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class TrackInfoErrorToast implements Runnable {
    final Radio238912 radio;

    TrackInfoErrorToast(Radio238912 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
