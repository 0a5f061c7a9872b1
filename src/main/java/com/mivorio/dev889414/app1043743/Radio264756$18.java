/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev889414.app1043743;

import android.widget.Toast;

final class Radio264756$18
  implements Runnable
{
  final Radio264756 radio;

  Radio264756$18(Radio264756 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
