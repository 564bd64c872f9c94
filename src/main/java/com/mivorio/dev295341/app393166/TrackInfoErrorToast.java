package com.mivorio.dev295341.app393166;

import android.app.Activity;
import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info is unavailable. Only the screen's
 * Activity members are called, so it serves every radio screen that uses it.
 */
final class TrackInfoErrorToast implements Runnable {
    final Activity radio;

    TrackInfoErrorToast(Activity radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and tells the user no track info is available.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
