/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev889414.app1043743;

import android.widget.Toast;

final class Radio264819$18
    implements Runnable
{

    Radio264819$18(Radio264819 radio264819)
    {
        outer = radio264819;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio264819 outer;
}
