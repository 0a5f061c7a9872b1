/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the radio.
 */
package com.mivorio.dev889414.app1043743;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio264826 radio;

	TrackInfoErrorTask(final Radio264826 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
};
