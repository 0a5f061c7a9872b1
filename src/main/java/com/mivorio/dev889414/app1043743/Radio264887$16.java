/*
 * Track-info callback for one AudioItem: it removes dialog 3, then fills the trackInfo fields from
 * the item and the result, using empty strings for artist, album and year when the result is null.
 * It always clears the Shoutcast field, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264887$16 implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.disableMenuItemsForStream();
        this.this$0.trackInfoTitle = this.item.title;
        if(info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateButton();
        this.this$0.showingTrackInfo = true;
        this.this$0.enableOptionButton();
        this.this$0.showDialog(2);
    }

    Radio264887$16(Radio264887 obj, AudioItem audioitem) {
        this$0 = obj;
        item = audioitem;
    }
    final Radio264887 this$0;
    final AudioItem item;
}
