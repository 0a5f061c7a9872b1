/*
 * Passes stream info for one audio item to the activity's track info dialog; errors other than -1
 * and -3 are ignored.
 */
package com.mivorio.dev889414.app1043743;

/**
 * Receives stream info for an audio item.
 */
final class Radio264884$15
	implements MediaRequest.AudioListener {

	Radio264884$15(Radio264884 radio, AudioItem audio)
	{
		outer = radio;
        item = audio;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		outer.showTrackInfoDialog(item, streamInfo);
	}

	@Override
	public final void onError(String html, int error) {
		// Only these two codes keep the returned HTML in lastBadHtml.
		if(error == -3 || error == -1)
        {
		    outer.lastBadHtml = html;
        }
	}

	final AudioItem item;
	final Radio264884 outer;

}
