package com.mivorio.dev889414.app1043743;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Radio264954$18
  implements Runnable
{
  final Radio264954 radio;

  Radio264954$18(Radio264954 paramRadio264954)
  {
    this.radio = paramRadio264954;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
