/*
 * Checks Radio264755's track info dialog for the asset track, found by its file name silence.mp3:
 * the title and description fields must show that track's texts.
 */
package com.mivorio.dev889414.app1043743;

import static org.junit.Assert.assertEquals;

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
}
