/*
 * Checks Radio264774's track info for a remote file. Tags put into Robolectric's metadata shadow
 * fill the artist, album and year fields. Tags that can't be read give a toast and no dialog.
 * Asking for dialog 3 with no current track gives a toast.
 */
package com.mivorio.dev889414.app1043743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio264774's track info for files: the file's own tags, or a toast when there are none to be had. */
@RunWith(RobolectricTestRunner.class)
public class Radio264774Test extends StationHarness {
    public Radio264774Test() {
        super(Radio264774.class);
    }

    @Test
    public void aFileShowsItsTags() throws Exception {
        // The metadata is keyed by REMOTE with empty headers, so the retriever returns these
        // values only for a data source that matches it.
        DataSource source = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        Dialog dialog = trackInfo(indexOf(REMOTE));
        assertEquals("Track", text(dialog, R.id.title_text));
        assertEquals("An Artist", text(dialog, R.id.artist_text));
        assertEquals("An Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
    }

    @Test
    public void aFileWhoseTagsCannotBeReadGetsAToast() throws Exception {
        remoteTagsUnreadable();
        open();
        assertEquals("Could not get the track info \"Track\"", trackInfoToast(indexOf(REMOTE)));
        // No dialog was created under id 2.
        assertNull(org.robolectric.Shadows.shadowOf(station).getDialogById(2));
    }

    @Test
    public void aProgressDialogForNoTrackSaysSo() {
        open();
        station.showDialog(3);
        Host.idle();
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
