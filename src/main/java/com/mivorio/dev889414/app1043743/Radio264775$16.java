/*
 * Track-info callback for one audio item: it removes dialog 3, resets the radio's track-info
 * fields, fills them from the item and the result, then refreshes the views and the menu and shows
 * dialog 2.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264775$16 implements TrackInfoListener {   
    final Radio264775 radio;
    final AudioItem item;
    
    Radio264775$16(Radio264775 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio264775.resetTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        if ( trackInfo != null ) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks artist, album and year, so values from an earlier item are not
            // shown.
            radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";   
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264775.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio264775.updateRefreshMenu(radio);
        radio.showDialog(2);            
    }
}
