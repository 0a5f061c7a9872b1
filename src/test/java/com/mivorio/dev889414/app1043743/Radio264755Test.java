package com.mivorio.dev889414.app1043743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the first station does that the others don't. */
@RunWith(RobolectricTestRunner.class)
public class Radio264755Test extends StationHarness {
    public Radio264755Test() {
        super(Radio264755.class);
    }

    @Test
    public void trackInfoOfTheAssetTrack() throws Exception {
        open();
        Dialog dialog = trackInfo(indexOf("silence.mp3"));
        assertEquals("Silence", text(dialog, R.id.title_text));
        assertEquals("A second of silence", text(dialog, R.id.description_text));
    }

    @Test
    public void aFailedStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        open();
        item(0).uri = "http://127.0.0.1:18089/bad/stream";
        Dialog dialog = trackInfo(0);
        assertEquals("", text(dialog, R.id.shoutcast_text));
        assertEquals(1, RadioServer.hits("/bad/7.html"));
        dialog.dismiss();
        station.removeDialog(2);
        dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals(1, RadioServer.hits("/bad/7.html"));
    }
}
