/*
 * A Runnable that replaces dialog 3 with dialog 2 for one audio item, after refreshing the title
 * and notification and filling the activity's track fields.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264882ShowInfoRunnable implements Runnable {

	/**
	 * Reference to the outer activity
	 * */
	final Radio264882 _activity;
	
	/**
	 * The track item whose info is shown
	 * */
	final AudioItem _audioItem;
	
	Radio264882ShowInfoRunnable(Radio264882 activity, AudioItem item) {
		_activity = activity;
		_audioItem = item;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		_activity.removeDialog(3);

		_activity.displayTitle();
		_activity.showNotification();
		
		_activity.itemTitle = _audioItem.title;
		// Track fields are reset to empty strings; only the item's title and description are
		// copied.
		_activity.trackTitle = "";
		_activity.trackArtist = "";
		_activity.trackAlbum = "";
		_activity.trackComment = "";
		
		_activity.itemDescription = _audioItem.description;
		_activity.setPlaylistManagerTimer();
		_activity.trackInfoLoaded = true;
		
		_activity.showDialog(2);
	}
}
