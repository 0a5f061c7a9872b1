/*
 * Dismisses dialog 3 and the pending progress-bar hide message, copies track details into the
 * radio's fields and shows dialog 2 with refreshed web info.
 */
package com.mivorio.dev889414.app1043743;

	final class Radio264757$16
		implements TrackInfoListener
	{
		final Radio264757 radio;
		final AudioItem item;

		Radio264757$16(Radio264757 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			radio.removeDialog(3);
			radio.removeProgressBarHideDelayHandlerMessage();
			radio.trackInfoTitle = item.title;
			// A null info blanks artist, album and year; title and description always come from
			// the item, and shoutcast is always cleared.
			if (info != null) {
				radio.trackInfoArtist = info.artist;
				radio.trackInfoAlbum = info.album;
				radio.trackInfoYear = info.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.removeWebInfo();
			radio.showWebInfo();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	};
