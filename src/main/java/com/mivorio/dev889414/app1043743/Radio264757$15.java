/*
 * Passes a resolved stream's track info for the bound item to the radio; on a resolve error with
 * status -3 or -1 it keeps the response in lastBadHtml, and ignores other statuses.
 */
package com.mivorio.dev889414.app1043743;

	final class Radio264757$15
		implements StreamInfoTask.LoadListener
	{
		final Radio264757 radio;
		final AudioItem item;

		Radio264757$15(Radio264757 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void onAudioResolved(TrackInfo2 result) {
			radio.showTrackInfo(item, result);
		}

		@Override
		public void onResolveError(String response, int httpStatus) {
			switch (httpStatus) {
				case -3:
				case -1:
					radio.lastBadHtml = response;
					break;
			} // switch
		}
	};
