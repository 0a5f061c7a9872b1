package com.mivorio.dev889414.app1043743;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowMediaPlayer;

/** The phone and the network that the tests run on: the stand-in radio server and the media player's setup. */
final class Host {
    static final int PORT = 18089;

    private Host() {
    }

    /** The stand-in server on the port that the shipped track arrays name; one for the whole run. */
    static void start() throws IOException {
        try {
            RadioServer.start(PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test class
        }
        // Every data source plays as a one-second track, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Collects the local broadcasts with the given actions. */
    static List<Intent> listen(Context context, String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
