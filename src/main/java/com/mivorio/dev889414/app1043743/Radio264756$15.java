/*
 * Audio listener tied to one item that passes stream info to the radio's track-info check; on a
 * failure it keeps the HTML only for codes -3 and -1.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264756$15
  implements MediaRequest.AudioListener
{
  final Radio264756 radio;
  final AudioItem item;

  Radio264756$15(Radio264756 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.radio.checkTrackInfo(this.item, streamInfo);
  }

  @Override
  public final void onFailure(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = html;
  }
}
