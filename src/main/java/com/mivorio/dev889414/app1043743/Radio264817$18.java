/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string instead of
 * track details.
 */
package com.mivorio.dev889414.app1043743;

import android.widget.Toast;

final class Radio264817$18 implements Runnable {
	final Radio264817 radio;
    
    Radio264817$18(Radio264817 radio) {
    	this.radio = radio;
    }

	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
