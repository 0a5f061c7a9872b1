/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * outer Radio264774 as the context.
 */
package com.mivorio.dev889414.app1043743;

import android.widget.Toast;

final class Radio264774$18 implements Runnable {

	private final Radio264774 outer;

	Radio264774$18(Radio264774 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
