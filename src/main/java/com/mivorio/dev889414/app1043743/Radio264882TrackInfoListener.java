package com.mivorio.dev889414.app1043743;

/**
 * Fills the activity's track fields from fetched info, then shows the notification and info
 * dialog.
 */
final class Radio264882TrackInfoListener implements TrackInfoListener {

	/**
	 * Reference to the outer activity
	 * */
	final Radio264882 _activity;
	
	/**
	 * The AudioItem whose track info is shown
	 * */
	final AudioItem _audioItem;
	
	Radio264882TrackInfoListener(Radio264882 radioActivity,
		AudioItem item) {
		_activity = radioActivity;
		_audioItem = item;
	}

	/**
	 * Called when fetching the current track information has finished;
	 * trackInfo is null when nothing was found.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final void onFetchTrackInfoComplete(TrackInfo trackInfo) {

        _activity.removeDialog(3);
				
		_activity.displayTitle();
		
		_activity.itemTitle = _audioItem.title;

        // A null result clears the fields to empty strings, so no values remain from a previous
        // item.
        if (trackInfo != null) {
            _activity.trackTitle = trackInfo.title;
            _activity.trackArtist = trackInfo.artist;
            _activity.trackAlbum = trackInfo.album;

        } else {
            _activity.trackTitle = "";
            _activity.trackArtist = "";
            _activity.trackAlbum = "";
        }

        _activity.trackComment = "";

        _activity.itemDescription = _audioItem.description;

        _activity.setPlaylistManagerTimer();

        // The flag is set only after every field above is assigned.
        _activity.trackInfoLoaded = true;

		_activity.showNotification();

        _activity.showDialog(2);

	}
}
