/*
 * Fallback used when no track info is available: closes dialog 3, shows the item's title and
 * description with blank artist, album, year and shoutcast fields, then opens dialog 2.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264756$17
  implements Runnable
{
  final Radio264756 radio;
  final AudioItem item;

  Radio264756$17(Radio264756 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.setTrackInfoIcon();
    this.radio.setTrackInfoFinished();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.initTrackInfoStream();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
