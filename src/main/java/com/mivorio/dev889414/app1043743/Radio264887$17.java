/*
 * Shows track info for one AudioItem using only its title and description: it removes dialog 3,
 * blanks the artist, album, year and Shoutcast fields, marks track info as showing and opens
 * dialog 2.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264887$17 implements Runnable {

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.disableMenuItemsForStream();
        this.this$0.enableOptionButton();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateButton();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    Radio264887$17(Radio264887 obj, AudioItem audioitem) {
        this$0 = obj;
        item = audioitem;
    }
    final Radio264887 this$0;
    final AudioItem item;
}
