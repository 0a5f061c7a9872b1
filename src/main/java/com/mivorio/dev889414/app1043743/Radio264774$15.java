/*
 * Stream-info listener tied to one AudioItem. Stream info goes to the outer Radio264774's
 * showTrackInfo along with that item. For error types -3 and -1, the lowercase body is kept in
 * lastBadHtml.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264774$15 implements StreamInfoTask.LoadListener {
	
	private final Radio264774 outer;
	private final AudioItem item;

	Radio264774$15(Radio264774 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(TrackInfo2 trackInfo2) {
		outer.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String bodyLowerCase, int errorType) {
		// Only error types -3 and -1 keep the returned body
		if (errorType == -3
				|| errorType == -1) {
			outer.lastBadHtml = bodyLowerCase;
		}
	}
	
}
