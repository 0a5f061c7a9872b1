/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev889414.app1043743;

import android.widget.Toast;

	final class Radio264757$18
		implements Runnable
	{
		final Radio264757 radio;

		Radio264757$18(Radio264757 radio) {
			this.radio = radio;
		}

		@Override
		public void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, com.mivorio.dev889414.app1043743.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	};
