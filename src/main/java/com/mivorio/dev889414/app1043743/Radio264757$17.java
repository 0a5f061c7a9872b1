/*
 * Shows dialog 2 for the bound item with only its title and description, after dismissing dialog 3
 * and the pending progress-bar hide message.
 */
package com.mivorio.dev889414.app1043743;

	final class Radio264757$17
		implements Runnable
	{
		final Radio264757 radio;
		final AudioItem item;

		Radio264757$17(Radio264757 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void run() {
			// Same result as a null TrackInfo.
			radio.removeDialog(3);
			radio.removeProgressBarHideDelayHandlerMessage();
			// Web info is removed before the fields are filled, and showWebInfo runs only after
			// they are all set.
			radio.removeWebInfo();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.showWebInfo();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	};
