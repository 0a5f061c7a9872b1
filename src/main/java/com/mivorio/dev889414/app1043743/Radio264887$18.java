/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev889414.app1043743;

import android.widget.Toast;

final class Radio264887$18 implements Runnable {

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio264887$18(Radio264887 obj) {
        this$0 = obj;
    }
    final Radio264887 this$0;
}
