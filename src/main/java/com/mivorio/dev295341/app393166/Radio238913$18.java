/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev295341.app393166;

import android.widget.Toast;

final class Radio238913$18 implements Runnable {
  final Radio238913 radio;
  
  Radio238913$18(Radio238913 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
