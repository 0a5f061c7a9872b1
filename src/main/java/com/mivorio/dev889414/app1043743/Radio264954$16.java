package com.mivorio.dev889414.app1043743;

/**
 * Fills the track info fields for the item and opens dialog 2, first removing dialog 3.
 */
final class Radio264954$16
  implements TrackInfoTask.Listener
{
  final Radio264954 radio;
  final AudioItem item;

  Radio264954$16(Radio264954 paramRadio264954, AudioItem paramAudioItem)
  {
    this.radio = paramRadio264954;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.radio.removeDialog(3);
    Radio264954.clearTrackInfo(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // Without track info, artist, album and year are blanked rather than left over from an earlier
    // track. Title and description always come from the item.
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio264954.refreshTrackInfo(this.radio);
    this.radio.showingTrackInfo = true;
    Radio264954.updateTrackInfoControls(this.radio);
    this.radio.showDialog(2);
  }
}
