/*
 * Fills Radio264886's track info fields when a lookup finishes, then shows dialog 2. Title and
 * description come from the item; artist, album and year come from the TrackInfo. The shoutcast
 * field is always cleared.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264886TrackInfoListener implements
		TrackInfoListener {

	final Radio264886 radio;
	final AudioItem item;
	
	Radio264886TrackInfoListener(Radio264886 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio264886.finishTrackInfoRequest(this.radio);
		
		this.radio.trackInfoTitle = this.item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year left empty instead
		// of the previous track's values.
		if (trackInfo != null)
		{
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		
		Radio264886.refreshTrackInfo(this.radio);
		this.radio.showingTrackInfo = true;
		Radio264886.prepareTrackInfoDialog(this.radio);
		this.radio.showDialog(2);
	}
}
