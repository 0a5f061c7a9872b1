/*
 * Tests two things Radio264776 does that StationTest does not check. First, a failed status-page
 * read for one row is asked again after another row has answered well. Second, its playlist
 * manager's load intent lets the playback service rebuild a playlist it has dropped. Both tests
 * open the station through StationHarness.open and then use the harness helpers.
 */
package com.mivorio.dev889414.app1043743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What Radio264776 does that the first station doesn't. */
@RunWith(RobolectricTestRunner.class)
public class Radio264776Test extends StationHarness {
    public Radio264776Test() {
        super(Radio264776.class);
    }

    @Test
    public void aFailedStatusPageIsForgottenAfterAGoodAnswer() throws Exception {
        open();
        AtomicInteger asked = new AtomicInteger();
        // Row 0 now points at a station whose status read fails; asked counts each request that
        // station receives.
        item(0).uri = Host.badStation(asked);
        trackInfo(0).dismiss();
        // Dialog 2 is a managed dialog, so it is removed to make the next lookup build it afresh
        // instead of showing the old one again.
        station.removeDialog(2);
        // In between, the live-stream row gets a good status-page answer.
        trackInfo(indexOf("http://127.0.0.1:18089/stream")).dismiss();
        station.removeDialog(2);
        trackInfo(0);
        // Asking row 0 again must reach the failing station a second time, so the failure was not
        // kept as the answer.
        assertEquals(2, asked.get());
    }

    @Test
    public void itsManagerHandsALoadedPlaylistToThePlaybackService() {
        open();
        String id = audio.getPlaylist().id;
        // With the playlist dropped, the service can get it back only through the load
        // PendingIntent carried by the play intent, along with the playlist id and track index.
        audio.setPlaylist(null);
        Intent load = Radio264776_PlaylistManager.createLoadIntent(app, "Radio264776_playlist.json");
        audio.onStartCommand(new Intent(audio.getPlayAction())
                .putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", 1)
                .putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_ID", id)
                .putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 3, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        run();
        assertTrue(audio.isPlaying());
        assertEquals(id, audio.getPlaylist().id);
        // The rebuilt playlist keeps its id and starts at the requested track index.
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
    }
}
