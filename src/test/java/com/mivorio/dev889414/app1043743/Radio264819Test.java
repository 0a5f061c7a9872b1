/*
 * Tests that Radio264819's failure toasts tell why. For a live stream the toast carries the body
 * the failing status request got back, for a file whose tags fail it is a fixed message, and for
 * no track it starts with a fixed text.
 */
package com.mivorio.dev889414.app1043743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Radio264819 reports a failed track-info lookup with a toast that tells why. */
@RunWith(RobolectricTestRunner.class)
public class Radio264819Test extends StationHarness {
    public Radio264819Test() {
        super(Radio264819.class);
    }

    @Test
    public void aFailedStreamLookupSaysWhy() throws Exception {
        open();
        item(0).uri = Host.badStation(new java.util.concurrent.atomic.AtomicInteger());
        // The body returned by the failing station follows the fixed prefix.
        assertEquals("Unable to get the stream info: <html><body>Server offline</body></html>", trackInfoToast(0));
    }

    @Test
    public void aFailedFileLookupSaysSo() throws Exception {
        // Registered before open so that the tag read of REMOTE throws.
        remoteTagsUnreadable();
        open();
        assertEquals("Unable to get the track info", trackInfoToast(indexOf(REMOTE)));
    }

    @Test
    public void aLookupForNoTrackSaysSo() {
        open();
        station.showDialog(3);
        Host.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to get the track info of an unknown track"));
    }
}
