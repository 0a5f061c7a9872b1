/*
 * Connects MediaRequest audio callbacks for one AudioItem to the radio. Stream info goes to
 * handleStreamInfo with that item, and error HTML is kept in lastBadHtml only for error types -3
 * and -1.
 */
package com.mivorio.dev889414.app1043743;

final class AudioItemListener implements MediaRequest.AudioListener {
	final Radio264826 radio;
	final AudioItem item;

	AudioItemListener(final Radio264826 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		radio.handleStreamInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String resultHtml, final int exceptionType) {
		switch (exceptionType) {
		case -3:
		case -1:
			radio.lastBadHtml = resultHtml;
			break;
		default:
			break;
		}
	}
};
