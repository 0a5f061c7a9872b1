/*
 * Tests that Radio264887 shows a toast, and no info dialog (id 2), when REMOTE's tags cannot be
 * read.
 */
package com.mivorio.dev889414.app1043743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio264887 reports a file whose tags cannot be read with a toast. */
@RunWith(RobolectricTestRunner.class)
public class Radio264887Test extends StationHarness {
    public Radio264887Test() {
        super(Radio264887.class);
    }

    @Test
    public void aFailedFileLookupSaysSo() throws Exception {
        // Must come before open so the unreadable tags are registered before any lookup.
        remoteTagsUnreadable();
        open();
        assertEquals("Unable to get the track info", trackInfoToast(indexOf(REMOTE)));
        // The toast replaces the dialog; none was created.
        assertNull(shadowOf(station).getDialogById(2));
    }
}
