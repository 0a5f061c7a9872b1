/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev889414.app1043743;

import android.widget.Toast;

final class Radio264775$18 implements Runnable {  
    final Radio264775 radio;
    
    Radio264775$18(Radio264775 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
