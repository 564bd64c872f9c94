/*
 * Closes dialog 3 and shows a long toast saying track info could not be loaded.
 */
package com.mivorio.dev295341.app393166;

import android.widget.Toast;

final class Radio238920$18
  implements Runnable
{
  final Radio238920 radio;

  Radio238920$18(Radio238920 radio)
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
