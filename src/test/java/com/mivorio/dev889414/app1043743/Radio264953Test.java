package com.mivorio.dev889414.app1043743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio264953 closes the progress of a failed lookup without showing info, and asks again next time. */
@RunWith(RobolectricTestRunner.class)
public class Radio264953Test extends StationHarness {
    public Radio264953Test() {
        super(Radio264953.class);
    }

    @Test
    public void aFailedStatusPageOnlyClosesTheProgress() throws Exception {
        open();
        item(0).uri = "http://127.0.0.1:18089/bad/stream";
        int asked = RadioServer.hits("/bad/7.html");
        for (int i = 1; i <= 2; i++) {
            contextItem(6, 0);
            final int expected = asked + i;
            Host.waitFor(() -> RadioServer.hits("/bad/7.html") == expected && shadowOf(station).getDialogById(3) == null);
            assertNull(shadowOf(station).getDialogById(3));
            assertNull(shadowOf(station).getDialogById(2));
        }
        assertEquals(asked + 2, RadioServer.hits("/bad/7.html"));
    }
}
