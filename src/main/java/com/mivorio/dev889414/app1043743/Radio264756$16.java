/*
 * Closes dialog 3, fills the radio's track-info fields from the item's title and description and
 * the result's artist, album and year, marks track info as shown, then opens dialog 2.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264756$16
  implements TrackInfoListener
{
  final Radio264756 radio;
  final AudioItem item;

  Radio264756$16(Radio264756 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.setTrackInfoIcon();
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null result blanks these fields so that values from an earlier track are not shown.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.initTrackInfoStream();
    this.radio.showingTrackInfo = true;
    this.radio.setTrackInfoFinished();
    this.radio.showDialog(2);
  }
}
