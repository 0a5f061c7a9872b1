/*
 * Forwards stream info callbacks for one audio item to the activity, passing stream info to its
 * ICY metadata reader.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264882AudioListener implements StreamInfoFetcher.AudioListener {

	/**
	 * Reference to the outer activity
	 * */
	final Radio264882 _activity;
	
	/**
	 * The AudioItem whose stream info is read
	 * */
	final AudioItem _audioItem;
	
	Radio264882AudioListener(Radio264882 radioActivity,
		AudioItem item) {
		_activity = radioActivity;
		_audioItem = item;
	}

	@Override
	public final void onError(String message, int errorType) {
		// Other error types are dropped; only -3 and -1 keep the message.
		if (errorType == -3 || errorType == -1)
			_activity.streamErrorMessage = message;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		_activity.ReadICYMetaData(_audioItem, streamInfo);
	}
}
