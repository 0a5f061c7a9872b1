/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev889414.app1043743;

import android.widget.Toast;

final class Radio264953$18 implements Runnable {
  final Radio264953 this$0;

  Radio264953$18(Radio264953 radio) {
    this$0 = radio;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
