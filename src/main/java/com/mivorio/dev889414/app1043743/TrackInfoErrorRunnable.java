/*
 * Runnable that removes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.mivorio.dev889414.app1043743;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio264776 activity;

    TrackInfoErrorRunnable(Radio264776 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
