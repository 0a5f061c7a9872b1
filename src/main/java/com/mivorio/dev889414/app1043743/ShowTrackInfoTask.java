/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and shoutcast blanked. Before filling the fields it removes dialog 3 and clears the pending
 * request, then refreshes the display and shows dialog 2.
 */
package com.mivorio.dev889414.app1043743;

final class ShowTrackInfoTask implements Runnable {
	final Radio264826 radio;
	final AudioItem item;

	ShowTrackInfoTask(final Radio264826 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoRequest();
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
};
