/*
 * Exercises Radio264755_PlaylistManager by building a new IntentService for each intent, handling
 * it on the test thread, then idling the main looper so its local broadcasts reach the broadcasts
 * list. The manager's current playlist is set and read through static methods, so setUp clears it
 * before each test, and expand() seeds it with a playlist that has only a path. Most tests chain
 * steps: an EXPAND writes the saved file that a later LOAD reads, and the broadcasts are cleared
 * in between so last() reports only the newest step. Results are checked through broadcast
 * actions, their STATUS extra, the saved file and readStatus.
 */
package com.mivorio.dev889414.app1043743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** Radio264755_PlaylistManager's LOAD, EXPAND, SAVE and CANCEL, through its intents and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts use the station-specific prefix, while extras use the shared
     * PlaylistManager namespace; the two can't be swapped.
     */
    private static final String PREFIX = "com.mivorio.dev889414.app1043743.Radio264755.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.";
    private static final String FILE = "Radio264755_playlist.json";

    private Application app;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        broadcasts = Host.listen(app, PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        Radio264755_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * A new controller on each call, so no instance state carries from one intent to the next;
     * handleIntent runs the intent synchronously before the idle.
     */
    private IntentServiceController<Radio264755_PlaylistManager> run(Intent intent) {
        IntentServiceController<Radio264755_PlaylistManager> controller =
                Robolectric.buildIntentService(Radio264755_PlaylistManager.class, intent).create();
        controller.handleIntent();
        Host.idle();
        return controller;
    }

    /**
     * maxAge is in milliseconds; 86400000 is one day (24 × 60 × 60 × 1000), and the tests treat 0
     * as no limit.
     */
    private Intent load(long maxAge) {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        // The current playlist starts as a bare playlist with just the path; EXPAND fills it from
        // the four resource arrays and, with SAVE_AFTER_EXPANDING, writes it to FILE.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        skeleton.path = "Radio264755/radio_playlist_1043743_889414_264755";
        Radio264755_PlaylistManager.setCurrentPlaylist(skeleton.build());
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio264755_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio264755_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio264755_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio264755_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * The newest broadcast; the list must not be empty when this is called.
     */
    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void expandFetchesThePlaylistFileAndSavesTheResult() {
        // Exactly EXPANDED then SAVED must come first, in that order.
        run(expand());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = Radio264755_PlaylistManager.getCurrentPlaylist();
        // live, track, the playlist file's live stream and track, the asset
        assertEquals(5, expanded.size());
        assertTrue(expanded.getItem(2).source.isLive());
        assertEquals("Stand-in Track", expanded.getItem(3).title);
        assertTrue(expanded.getItem(4).isAsset());
        // The save lands in the app's files directory, and readStatus reports SAVED afterwards.
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Radio264755_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandFailsWhenThePlaylistFileCannotBeFetched() throws Exception {
        // putExtra on a key already set replaces its value, so this intent keeps every other extra
        // from expand() and changes only the files list; the track types are put again unchanged.
        Intent intent = expand().putExtra(EXTRA + "FILES_RES_ID", R.array.Radio264755_track_titles)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio264755_track_types);
        // titles in place of files: the playlist entry's "URL" is no URL
        run(intent);
        // Failure comes as an ERROR broadcast whose STATUS names the stage that failed.
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAFreshFilePublishesItsPlaylist() {
        run(expand());
        // Clearing the playlist and the broadcasts leaves the LOAD's result as the only thing
        // checked: the playlist must come back from the file with the five items the expansion
        // made.
        Radio264755_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();
        run(load(86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        // The PLAYLIST_ID extra equals the path the playlist was built with.
        assertEquals("Radio264755/radio_playlist_1043743_889414_264755", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(5, Radio264755_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Radio264755_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOfAStaleFileIsRefused() throws Exception {
        run(expand());
        File file = new File(app.getFilesDir(), FILE);
        String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Rewrites the first "timestamp" field to 1000 so the saved file counts as older than
            // the one-day limit; the rest of the JSON stays as written.
            out.write(json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1000").getBytes("UTF-8"));
        }
        broadcasts.clear();
        run(load(86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
        // a max age of 0 takes any file
        run(load(0L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        // Nothing in this test writes FILE, so LOAD finds no file; afterwards the manager must not
        // report itself as loading or expanding.
        run(load(86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
        assertTrue(Radio264755_PlaylistManager.isLoadingOrExpanding(app) == false);
    }

    @Test
    public void loadOfAnUnreadableFileIsAnError() throws Exception {
        // Mode 0 is MODE_PRIVATE; the content isn't JSON, so the read fails as ERROR_LOADING
        // rather than NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        run(load(86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        assertFalse(Radio264755_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.path = "Radio264755/radio_playlist_1043743_889414_264755";
        // A full playlist built from the arrays with no expansion: four tracks, not the five that
        // an EXPAND gives.
        Radio264755_PlaylistManager.setCurrentPlaylist(builder.addTracks(app, R.array.Radio264755_track_files,
                R.array.Radio264755_track_titles, R.array.Radio264755_track_descriptions, R.array.Radio264755_track_types).build());
        run(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        // Loading with no age limit reads back what SAVE wrote.
        run(load(0L));
        assertEquals(4, Radio264755_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void cancelStopsTheWorkThatFollows() {
        Intent intent = expand();
        IntentServiceController<Radio264755_PlaylistManager> controller =
                Robolectric.buildIntentService(Radio264755_PlaylistManager.class, intent).create();
        // CANCEL goes through onStartCommand before the queued EXPAND is handled, so the expansion
        // handled next is already cancelled.
        controller.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        controller.handleIntent();
        Host.idle();
        // the cancelled expansion reports CANCELLED_EXPANDING alone; nothing is expanded or saved
        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // No file is written, and the current playlist, set by expand(), is still there rather
        // than cleared.
        assertFalse(new File(app.getFilesDir(), FILE).exists());
        assertNotNull(Radio264755_PlaylistManager.getCurrentPlaylist());
    }
}
