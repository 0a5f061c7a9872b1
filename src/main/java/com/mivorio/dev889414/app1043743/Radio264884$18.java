/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev889414.app1043743;

import android.widget.Toast;

final class Radio264884$18
	implements Runnable {

	final Radio264884 outer;

	Radio264884$18(Radio264884 radio)
	{
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

}
