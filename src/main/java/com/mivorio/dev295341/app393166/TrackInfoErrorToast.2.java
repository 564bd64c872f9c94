package com.mivorio.dev295341.app393166;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Radio238921 radio;

    TrackInfoErrorToast(Radio238921 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and tells the user no track info is available.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
