/*
 * Shows dialog 2 for one item without looked-up details. After removing dialog 3, it sets the
 * title and description from the item and blanks the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264817$17 implements Runnable {
	final Radio264817 radio;
    final AudioItem item;
    
    Radio264817$17(Radio264817 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

	@Override
	public final void run() {
        radio.removeDialog(3);
        Radio264817.access$5200(radio);
        Radio264817.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264817.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
