/*
 * Listener bound to one AudioItem: on a reply it removes dialog 3, fills the info fields from the
 * item's title and url and the reply's artist, album and year, then sets trackInfoShown and shows
 * dialog 2.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264953$16 implements TrackInfoListener {
  final Radio264953 this$0;
  final AudioItem val$item;

  Radio264953$16(Radio264953 radio, AudioItem item) {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo d) {
    // close the progress dialog and show the track info dialog
    this$0.removeDialog(3);
    Radio264953.access$5200(this$0);
    this$0.infoTitle = val$item.title;
    if (d != null) {
      this$0.infoArtist = d.artist;
      this$0.infoAlbum = d.album;
      this$0.infoYear = d.year;
    } else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    this$0.infoComment = "";
    this$0.infoUrl = val$item.url;
    Radio264953.access$5000(this$0);
    this$0.trackInfoShown = true;
    Radio264953.access$5400(this$0);
    this$0.showDialog(2);
  }
}
