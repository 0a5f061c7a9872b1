/*
 * Listener bound to one AudioItem: stream info goes to Radio264953.access$3100 with that item, and
 * load errors with code -3 or -1 store their message in streamError.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264953$15 implements MediaRequest.AudioListener {
  final Radio264953 this$0;
  final AudioItem val$item;

  Radio264953$15(Radio264953 radio, AudioItem item) {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo d) {
    Radio264953.access$3100(this$0, val$item, d);
  }

  @Override
  public final void onLoadError(String value, int errorCode) {
    // only error codes -3 and -1 are recorded
    if (errorCode != -3 && errorCode != -1) {
      return;
    }
    this$0.streamError = value;
  }
}
