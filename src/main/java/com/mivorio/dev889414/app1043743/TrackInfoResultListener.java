/*
 * Copies a TrackInfo result for one AudioItem into the radio, then removes dialog 3 and shows
 * dialog 2. Title and description come from the item. Unlike ShowTrackInfoTask, it calls
 * resetTrackInfoState after updateTrackInfo rather than before.
 */
package com.mivorio.dev889414.app1043743;

final class TrackInfoResultListener implements TrackInfoListener {
	final Radio264826 radio;
	final AudioItem item;

	TrackInfoResultListener(final Radio264826 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfoRequest();
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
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
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.resetTrackInfoState();
		radio.showDialog(2);
	}
};
