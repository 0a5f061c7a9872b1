/*
 * A Runnable that closes dialog 3 on the activity and shows a long toast saying track info could
 * not be loaded.
 */
package com.mivorio.dev889414.app1043743;

import android.widget.Toast;

final class Radio264882ErrorRunnable implements Runnable {

	/**
	 * Reference to the outer activity
	 * */
	final Radio264882 _activity;
	
	Radio264882ErrorRunnable(Radio264882 activity) {
		_activity = activity;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		_activity.removeDialog(3);
		Toast.makeText(_activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
