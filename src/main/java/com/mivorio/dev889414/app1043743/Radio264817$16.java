/*
 * When a track info lookup for one item finishes, removes dialog 3, fills the radio's track info
 * fields and shows dialog 2. Title and description always come from the item, while artist, album
 * and year come from the lookup.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264817$16 implements TrackInfoListener {
	final Radio264817 radio;
    final AudioItem item;
    
    Radio264817$16(Radio264817 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
        Radio264817.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks those three fields, so values from an earlier track are not shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264817.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio264817.access$5400(radio);
        radio.showDialog(2);
	}
}
