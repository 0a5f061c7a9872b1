/*
 * Tests that when Radio264953's status-page read fails, the progress dialog (id 3) closes and no
 * info dialog (id 2) appears. It also tests that a second lookup asks the station again instead of
 * reusing the failure.
 */
package com.mivorio.dev889414.app1043743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.atomic.AtomicInteger;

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
        AtomicInteger asked = new AtomicInteger();
        item(0).uri = Host.badStation(asked);
        // Round i waits for exactly i requests with the progress gone, so a failure kept from
        // round one would never meet the second round's condition.
        for (int i = 1; i <= 2; i++) {
            contextItem(6, 0);
            // The loop variable changes, so a lambda cannot capture it; it is copied into a final
            // local.
            final int expected = i;
            Host.waitFor(() -> asked.get() == expected && shadowOf(station).getDialogById(3) == null);
            assertNull(shadowOf(station).getDialogById(3));
            assertNull(shadowOf(station).getDialogById(2));
        }
        assertEquals(2, asked.get());
    }
}
