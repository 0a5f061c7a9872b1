/*
 * Closes dialog 3 on the Radio264886 activity and shows a long toast saying track info could not
 * be obtained.
 */
package com.mivorio.dev889414.app1043743;

import android.widget.Toast;

final class Radio264886ErrorRunnable implements Runnable {

	final Radio264886 radio;
	
	Radio264886ErrorRunnable(Radio264886 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
