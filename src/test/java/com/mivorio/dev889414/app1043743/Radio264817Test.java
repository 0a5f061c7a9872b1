/*
 * Tests that Radio264817 answers a failed lookup, a cancelled lookup and a lookup for no track
 * with a toast instead of the info dialog (id 2). Lookups start from a row's context item in group
 * 6, and the progress dialog they show has id 3.
 */
package com.mivorio.dev889414.app1043743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Radio264817 reports a failed or cancelled track-info lookup with a toast. */
@RunWith(RobolectricTestRunner.class)
public class Radio264817Test extends StationHarness {
    public Radio264817Test() {
        super(Radio264817.class);
    }

    @Test
    public void aFailedLookupSaysSo() throws Exception {
        open();
        // Row 0 now points at a station whose status read fails; the counter is not checked here.
        item(0).uri = Host.badStation(new java.util.concurrent.atomic.AtomicInteger());
        assertEquals("Could not read the track info", trackInfoToast(0));
        assertNull(shadowOf(station).getDialogById(2));
    }

    @Test
    public void aCancelledLookupSaysSo() throws Exception {
        open();
        // a status page that does not answer until the lookup is cancelled
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Row 0 now points at the silent server, so the lookup blocks on its connection.
            item(0).uri = "http://127.0.0.1:" + silent.getLocalPort() + "/stream";
            contextItem(6, 0);
            // accept returns only once the lookup has connected, so the progress dialog is showing
            // before it is cancelled.
            Socket asked = silent.accept();
            Dialog progress = shadowOf(station).getDialogById(3);
            progress.cancel();
            // The cancel is processed while the connection is still open, and the connection is
            // closed only afterwards, so the lookup ends through the cancel and not through a
            // broken read.
            Host.idle();
            asked.close();
        }
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Track info canceled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLookupForNoTrackSaysSo() {
        open();
        // Showing the progress dialog directly, with no row chosen, is the no-track case.
        station.showDialog(3);
        Host.idle();
        assertEquals("Could not read the track info", ShadowToast.getTextOfLatestToast());
    }
}
