/*
 * Runnable that removes dialog 3 and shows a toast (1 is Toast.LENGTH_LONG) saying track info
 * could not be fetched.
 */
package com.mivorio.dev889414.app1043743;

import android.widget.Toast;

final class Radio264955$18
	implements Runnable
{

	Radio264955$18(Radio264955 radio264955)
	{
		outer = radio264955;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio264955 outer;
}
