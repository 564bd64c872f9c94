/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev295341.app393166;

import android.widget.Toast;

final class Radio238915$18 implements Runnable {

  final Radio238915 radio;

  Radio238915$18(Radio238915 radio) {
    super();
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
