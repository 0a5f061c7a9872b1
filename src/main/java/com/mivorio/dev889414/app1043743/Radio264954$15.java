package com.mivorio.dev889414.app1043743;

/**
 * Listener for a station's audio request. It records some errors and passes stream info on for
 * display.
 */
final class Radio264954$15
  implements TrackInfoTask.Listener
{
  final Radio264954 radio;
  final AudioItem item;

  Radio264954$15(Radio264954 paramRadio264954, AudioItem paramAudioItem)
  {
    this.radio = paramRadio264954;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message in lastBadHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadHtml = paramString;
  }

  @Override
  public final void onTrackInfo(StreamInfo paramStreamInfo)
  {
    Radio264954.showStationInfo(this.radio, this.item, paramStreamInfo);
  }
}
