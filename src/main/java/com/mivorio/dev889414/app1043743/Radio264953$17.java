/*
 * Shows dialog 2 for one AudioItem using only its title and url, with artist, album, year and
 * comment left blank; unlike the listener variant, access$5400 is called before the fields are
 * filled.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264953$17 implements Runnable {
  final Radio264953 this$0;
  final AudioItem val$item;

  Radio264953$17(Radio264953 radio, AudioItem item) {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void run() {
    // show the track info dialog with only the item's own details
    this$0.removeDialog(3);
    Radio264953.access$5200(this$0);
    Radio264953.access$5400(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoComment = "";
    this$0.infoUrl = val$item.url;
    Radio264953.access$5000(this$0);
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
  }
}
