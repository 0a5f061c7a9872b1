/*
 * Tests that Radio264826's share context item (group 4) builds its text from the row's title,
 * album, artist and year, followed by the row's URI.
 */
package com.mivorio.dev889414.app1043743;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio264826 shares a track with its album, artist and year. */
@RunWith(RobolectricTestRunner.class)
public class Radio264826Test extends StationHarness {
    public Radio264826Test() {
        super(Radio264826.class);
    }

    @Test
    public void aSharedTrackNamesItsAlbumArtistAndYear() {
        open();
        int row = indexOf(REMOTE);
        // The fields are changed on the adapter's own item, and the shared text is expected to
        // pick up the new values.
        item(row).album = "LP";
        item(row).artist = "Band";
        item(row).year = "1999";
        contextItem(4, row);
        Intent share = shadowOf(station).getNextStartedActivity();
        // Title first, then album, artist and year in brackets, then the URI.
        assertEquals("Listening to Track (LP, Band, 1999) " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
