/*
 * Drives AudioService under Robolectric by calling onStartCommand directly with play, pause, stop,
 * next and previous intents, then runs the main looper so the service's work and its local
 * broadcasts are done before each assertion. setUp starts the radio server and the media player
 * setup through Host, so every source plays as a one-second track. It registers a receiver for the
 * service's five broadcast actions before the service exists, and gives the service a four-track
 * playlist built from the Radio264755 arrays. Tests check the service's getters, the playlist's
 * current index and the order of the STATE_CHANGED broadcasts collected in broadcasts.
 */
package com.mivorio.dev889414.app1043743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioService driven through its intents, as the stations drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev889414.app1043743.";
    private Application app;
    private AudioService service;
    private Playlist playlist;
    /**
     * Filled by Host.listen's receiver in arrival order; setUp makes a new list before each test.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        broadcasts = Host.listen(app, P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                P + "broadcast.POSITION_CHANGED", P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR");
        // Created after the receiver is registered, so any broadcast the service sends is caught.
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.path = "Radio264755/radio_playlist_1043743_889414_264755";
        playlist = builder.addTracks(app, R.array.Radio264755_track_files, R.array.Radio264755_track_titles,
                R.array.Radio264755_track_descriptions, R.array.Radio264755_track_types).build();
        service.setPlaylist(playlist);
    }

    /**
     * Every command carries a track index, with -1 where the test picks no track, and the same
     * player type 3; the start id is always 1. Host.idle then runs the queued main looper work, so
     * the new state and broadcasts are in place before the caller asserts.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 3), 0, 1);
        Host.idle();
    }

    /**
     * The STATE extras of the STATE_CHANGED broadcasts in the order received, so a test can check
     * the whole sequence of transitions.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playPauseResumeAndStop() {
        // Index 1 is the track titled "Track"; playing it must also post a foreground notification
        // whose content intent opens the playlist's owner class.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Track", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(playlist.ownerClassName, shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Play with index -1 after a pause resumes the same track: in the expected sequence below
        // only the first play passes through Preparing.
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // -1 is the position the service reports once stopped.
        assertEquals(-1, service.getPosition());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertTrue(broadcasts.stream().anyMatch(i -> "Track".equals(i.getStringExtra(P + "extra.NOW_PLAYING_TEXT"))));
        assertTrue(broadcasts.stream().anyMatch(i -> i.getAction().endsWith("POSITION_CHANGED")));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Previous twice from index 1 goes to 0, then wraps from 0 to the last index, 3, which is
        // the asset track.
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.getCurrentItem().isAsset());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        send(service.getPlayAction(), 3);
        // Each source lasts 1000 ms, so idling 1100 ms lets the track end; with repeat off, ending
        // track 3, the last, stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue("repeat off: the last track ends the list", service.isStopped());

        // With repeat over all tracks, the end of track 3 wraps to 0 and playback goes on.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Off stops only at the last track: track 0 ends and play moves on to 1.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, playlist.getCurrentIndex());

        // Repeat one replays track 1 when it ends instead of moving on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleNeverPicksTheSameTrackTwiceInARow() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Ten next actions starting from index 2; each must land on an index other than the one
        // before it.
        send(service.getPlayAction(), 2);
        for (int i = 0; i < 10; i++) {
            int before = playlist.getCurrentIndex();
            send(service.getNextAction(), -1);
            assertFalse(before == playlist.getCurrentIndex());
        }
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItThroughItsManager() throws Exception {
        // Saves this playlist to the file that the load intent names, so the manager has something
        // to load later.
        Radio264755_PlaylistManager.setCurrentPlaylist(playlist);
        Robolectric.buildIntentService(Radio264755_PlaylistManager.class,
                new Intent("com.mivorio.dev889414.app1043743.Radio264755.PlaylistManager.action.SAVE")
                        .putExtra(P + "PlaylistManager.extra.FILENAME", "Radio264755_playlist.json")).create().handleIntent();
        // With no playlist, the play intent's PLAYLIST_ID and pending LOAD intent are all the
        // service has to go on; the test expects it to fire that intent, which then shows up as
        // the next started service.
        service.setPlaylist(null);
        Intent load = Radio264755_PlaylistManager.createLoadIntent(app, "Radio264755_playlist.json");
        Intent play = new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(app, 1, load, android.app.PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // Runs the manager on the intent the service started; idling then delivers the result,
        // after which the service plays index 1.
        Robolectric.buildIntentService(Radio264755_PlaylistManager.class, started).create().handleIntent();
        Host.idle();
        assertTrue(service.isPlaying());
        assertEquals("Track", service.getNowPlayingText());
    }

    @Test
    public void playingWithNoPlaylistReportsAnError() {
        // Play with no playlist leaves the service stopped, and the last broadcast carries the
        // error message.
        service.setPlaylist(null);
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals("No playlist", broadcasts.get(broadcasts.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
