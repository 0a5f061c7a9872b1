/*
 * Runs Radio264954's jobs from the launcher, because StationTest leaves this station out. The
 * tests cover its four-row expanded playlist, playing, pausing and stopping, taking over from
 * another playlist, reopening from the notification, and track info for a live stream and a file.
 * Each test opens the station through StationHarness. It calls run after each action that starts
 * services, so Host.runServices passes them to audio before the asserts.
 */
package com.mivorio.dev889414.app1043743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio264954's jobs, from the launcher: its playlist, playback and track info through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Radio264954Test extends StationHarness {
    public Radio264954Test() {
        super(Radio264954.class);
    }

    @Test
    public void opensWithItsExpandedPlaylist() {
        open();
        // Expansion gives four rows, and it also leaves Radio264954_playlist.json in the app's
        // files.
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals("Stand-in Track", item(3).title);
        assertTrue(app.getFileStreamPath("Radio264954_playlist.json").exists());
    }

    @Test
    public void playsARowAndPausesAndStops() {
        open();
        // A tap reaches the adapter through the row holder's view; recycler() lays the list out
        // first so the holder exists.
        recycler().findViewHolderForAdapterPosition(indexOf(REMOTE)).itemView.performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Track", text(R.id.track_title));
        // While playing, pause is the visible button; after pause, play shows instead.
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void aTapWhileAnotherListPlaysPlaysThisListAndNextAndPrevMoveThroughIt() {
        open();
        // A playlist under another id, built from Radio264955's track arrays, is put in the
        // service and started, so the tap below must switch lists.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
        other.path = "another/station";
        audio.setPlaylist(other.addTracks(app, R.array.Radio264955_track_files, R.array.Radio264955_track_titles,
                R.array.Radio264955_track_descriptions, R.array.Radio264955_track_types).build());
        app.startService(new Intent(audio.getPlayAction(), null, app, AudioService.class));
        run();
        assertTrue(audio.isPlaying());
        // Tapping row 1 while the other list plays must replace it with this station's playlist.
        recycler().findViewHolderForAdapterPosition(1).itemView.performClick();
        run();
        // The service now holds this station's playlist with row 1 current.
        assertEquals("Radio264954/radio_playlist_1043743_889414_264954", audio.getPlaylist().id);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
        // Next and prev each move the current index by one within this list, and playback goes on.
        click(R.id.next);
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.isPlaying());
        // Shuffle was never turned on, so its indicator stays hidden.
        assertEquals(View.GONE, station.findViewById(R.id.indicator_shuffle).getVisibility());
    }

    @Test
    public void theNotificationReopensItOnItsTrack() {
        open();
        recycler().findViewHolderForAdapterPosition(2).itemView.performClick();
        run();
        // The shadow of the foreground notification's content PendingIntent exposes the intent it
        // would fire.
        Intent reopen = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        click(R.id.stop);
        // The station is destroyed and rebuilt from that intent, as a notification tap would start
        // it, after stop makes playing depend on the reopen.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Radio264954.class, reopen).setup();
        station = controller.get();
        run();
        assertTrue(audio.isPlaying());
        // The rebuilt station starts the same track, row 2, on its own.
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        open();
        // Row 0 is the live stream; its status page reports three listeners, two of them unique.
        Dialog dialog = trackInfo(0);
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Current listeners: 3 (2 unique)"));
    }

    @Test
    public void aFailedStatusPageShowsTheTrackAlone() throws Exception {
        open();
        // The counter passed in only counts requests and is not checked here.
        item(0).uri = Host.badStation(new java.util.concurrent.atomic.AtomicInteger());
        Dialog dialog = trackInfo(0);
        assertEquals("Live", text(dialog, R.id.title_text));
        // text(Dialog, int) returns empty for a hidden view, so the status view is hidden or blank
        // while the title still shows.
        assertEquals("", text(dialog, R.id.shoutcast_text));
        // The station keeps the body of the failed answer in lastBadHtml.
        assertEquals("<html><body>Server offline</body></html>", ((Radio264954) station).lastBadHtml);
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // Registered before open, keyed by REMOTE with an empty header map, so the station's tag
        // read of REMOTE returns this artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        open();
        Dialog dialog = trackInfo(indexOf(REMOTE));
        assertEquals("Track", text(dialog, R.id.title_text));
        assertEquals("An Artist", text(dialog, R.id.artist_text));
    }

    @Test
    public void aFileWhoseTagsCannotBeReadGetsAToast() throws Exception {
        // Registered before open so that the tag read of REMOTE throws.
        remoteTagsUnreadable();
        open();
        assertEquals("Unable to get the track info", trackInfoToast(indexOf(REMOTE)));
    }
}
