/*
 * Passes StreamInfoTask results for one AudioItem back to Radio264886. A successful load goes to
 * handleStreamInfoLoaded with the item. For an error with status -3 or -1, the returned HTML is
 * kept in lastBadHtml. Any other status leaves lastBadHtml unchanged.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264886LoadListener implements
		StreamInfoTask.LoadListener {

	final Radio264886 radio;
	final AudioItem item;
	
	Radio264886LoadListener(Radio264886 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		Radio264886.handleStreamInfoLoaded(this.radio, this.item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int status) {
		switch (status)
		{
			case -3:
				this.radio.lastBadHtml = html;
				break;

			case -1:
				this.radio.lastBadHtml = html;
		}
	}
}
