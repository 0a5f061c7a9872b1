package com.mivorio.dev889414.app1043743;

/**
 * Shows dialog 2 with only the item's title and description. Controls are updated right after
 * clearing, before showingTrackInfo is set.
 */
final class Radio264954$17
  implements Runnable
{
  final Radio264954 radio;
  final AudioItem item;

  Radio264954$17(Radio264954 paramRadio264954, AudioItem paramAudioItem)
  {
    this.radio = paramRadio264954;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio264954.clearTrackInfo(this.radio);
    Radio264954.updateTrackInfoControls(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio264954.refreshTrackInfo(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
