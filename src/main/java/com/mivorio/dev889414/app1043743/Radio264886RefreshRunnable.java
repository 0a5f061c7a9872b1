/*
 * Shows the track info dialog using only the item's own title and description. It closes dialog 3,
 * finishes the pending request, prepares the dialog, blanks the other fields, refreshes, then
 * shows dialog 2.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264886RefreshRunnable implements Runnable {

	final Radio264886 radio;
	final AudioItem item;
	
	Radio264886RefreshRunnable(Radio264886 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio264886.finishTrackInfoRequest(this.radio);
		Radio264886.prepareTrackInfoDialog(this.radio);			
		this.radio.trackInfoTitle = this.item.title;
		// Set to empty strings so the previous track's values do not remain in the dialog.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio264886.refreshTrackInfo(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);			
	}
}
