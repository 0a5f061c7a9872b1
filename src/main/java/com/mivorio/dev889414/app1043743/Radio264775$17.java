/*
 * Shows track info for one audio item using only its title and description, after removing dialog
 * 3 and resetting state, then shows dialog 2.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264775$17 implements Runnable {    
    final Radio264775 radio;
    final AudioItem item;
    
    Radio264775$17(Radio264775 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio264775.resetTrackInfoState(radio);
        Radio264775.updateRefreshMenu(radio);
        radio.trackInfoTitle = item.title;
        // No lookup result exists on this path, so artist, album, year and shoutcast are blanked.
        radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264775.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
