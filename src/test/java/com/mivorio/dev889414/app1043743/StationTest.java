/*
 * Runs the same listener jobs on every station in MainActivity.STATIONS except Radio264954, one
 * parameterized run per station, labelled by its simple name. Each test opens the station through
 * StationHarness and checks what the playback service and the screen show after each action. The
 * jobs are the expanded playlist, playing and pausing, the notification's reopen intent, next and
 * previous, shuffle and repeat, refresh, track info, share, rotation, up navigation and the
 * ringtone items. Where one station behaves differently, as Radio264955 does with its steady time
 * while paused, the check allows it inline.
 */
package com.mivorio.dev889414.app1043743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Each station's jobs, as a listener runs them from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest extends StationHarness {
    /**
     * The {0} label is the station's simple name taken from stationsExcept.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        // Radio264954's screen has the fewer jobs that Radio264954Test runs
        return stationsExcept(Arrays.asList(Radio264954.class));
    }

    @SuppressWarnings("unchecked")
    public StationTest(String name, Class<?> stationClass) {
        super((Class<? extends Activity>) stationClass);
    }

    @Test
    public void opensFromTheLauncherWithItsExpandedPlaylist() {
        open();
        // the live stream, the file, the playlist file's two tracks, and the asset for the first station
        assertTrue(recycler().getAdapter().getItemCount() >= 4);
        // Two rows past REMOTE is the second track of the playlist file.
        assertEquals("Stand-in Track", item(indexOf(REMOTE) + 2).title);
        assertTrue(app.getFileStreamPath(stationClass.getSimpleName() + "_playlist.json").exists());
        // The expected title is looked up by the name <simple name>_activity_title, so each
        // station needs its own string resource of that form.
        assertEquals(station.getString(station.getResources().getIdentifier(stationClass.getSimpleName() + "_activity_title", "string",
                app.getPackageName())), station.getTitle());
        // Row 0 must have a holder once the list is laid out.
        assertNotNull(recycler().findViewHolderForAdapterPosition(0));
    }

    @Test
    public void tappingARowPlaysIt() {
        open();
        recycler().findViewHolderForAdapterPosition(indexOf(REMOTE)).itemView.performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        String name = stationClass.getSimpleName();
        // The id is the simple name, a slash, a fixed prefix and the simple name from index 5 on;
        // for Radio264955 that tail is 264955.
        assertEquals(name + "/radio_playlist_1043743_889414_" + name.substring(5), audio.getPlaylist().id);
        // The playlist's folder equals its id.
        assertEquals(audio.getPlaylist().id, audio.getPlaylist().folder);
        assertEquals("Track", text(R.id.track_title));
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, station.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theNotificationReopensTheStationOnItsTrackWhenExpandedAndWhenLoaded() {
        // In the second round the station opens again while the service still holds the playlist
        // from the first; controller is nulled at the end of each round so tearDown does not
        // destroy it twice.
        for (int start = 0; start < 2; start++) {
            open();
            int index = indexOf(REMOTE);
            recycler().findViewHolderForAdapterPosition(index).itemView.performClick();
            run();
            Intent reopen = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
            assertEquals(stationClass.getName(), reopen.getComponent().getClassName());
            // The reopen intent carries the row index under AutoPlayTrack.
            assertEquals(index, reopen.getIntExtra("AutoPlayTrack", -1));
            // Stopping first means the isPlaying check below holds only if the reopened station
            // starts playback itself.
            click(R.id.stop);
            controller.pause().stop().destroy();
            controller = Robolectric.buildActivity(stationClass, reopen).setup();
            station = controller.get();
            run();
            assertTrue(audio.isPlaying());
            assertEquals(index, audio.getPlaylist().getCurrentIndex());
            click(R.id.stop);
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @Test
    public void playPauseResumeAndStop() {
        open();
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.pause);
        assertTrue(audio.isPaused());
        View time = station.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // Half a second of looper time is enough for the time view to toggle while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Radio264955 keeps the time steady while paused (Radio264955Test)
        assertTrue("the time blinks while paused", before != time.getVisibility() || stationClass == Radio264955.class);
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // After resuming, the time view is visible whatever state the blink left it in.
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.stop);
        assertTrue(audio.isStopped());
        // Stop resets the shown time to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPrevious() {
        open();
        // the service holds the station's list once it arrives: next starts it on the first track
        click(R.id.next);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        // Two prev presses from row 1 go to row 0 and then wrap to the last row.
        assertEquals(audio.getPlaylist().size() - 1, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.isPlaying());
    }

    @Test
    public void nextAndPreviousWhileAnotherPlaylistPlaysOnlyMoveTheSelection() {
        open();
        // A playlist with another id and no tracks added takes the service, so next and prev have
        // no track of this station to play.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
        other.path = "another/station";
        audio.setPlaylist(other.build());
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        // The service still has no track and keeps the other playlist; only the station's
        // selection moved.
        assertFalse(audio.hasTrack());
        assertEquals("another/station", audio.getPlaylist().id);
        // The selected row is drawn bold, and after next, next and prev it is row 0.
        assertEquals(android.graphics.Typeface.BOLD, ((TextView) recycler().findViewHolderForAdapterPosition(0).itemView).getTypeface().getStyle());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() {
        open();
        click(R.id.play);
        // The menu sets the service's shuffle mode and the playlist's repeat mode; the repeat mode
        // is also stored under REPEAT_MODE in the AudioActivity shared preferences.
        shadowOf(station).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        shadowOf(station).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", station.getSharedPreferences("com.mivorio.dev889414.app1043743.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        // Tapping an indicator switches that mode off and says so in a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        shadowOf(station).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgainOnThePlayingTrack() {
        open();
        int index = indexOf(REMOTE);
        recycler().findViewHolderForAdapterPosition(index).itemView.performClick();
        run();
        // The returned list fills with broadcasts of this action, whose name is built from the
        // station's simple name, so refreshes can be counted.
        List<Intent> expanded = Host.listen(app, "com.mivorio.dev889414.app1043743." + stationClass.getSimpleName()
                + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        assertNotNull(shadowOf(station).getOptionsMenu().findItem(R.id.refresh));
        shadowOf(station).clickMenuItem(R.id.refresh);
        run();
        // One refresh sends exactly one expansion, and the playing row stays current afterwards.
        assertEquals(1, expanded.size());
        assertTrue(recycler().getAdapter().getItemCount() >= 4);
        assertEquals(index, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStatusPage() throws Exception {
        open();
        Dialog dialog = trackInfo(0);
        // The title ends with the artist and song that the status page reports.
        assertTrue(text(dialog, R.id.title_text).endsWith("Stand-in Artist - Stand-in Song"));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains("Status: online"));
        assertTrue(status, status.contains("Current listeners: 3 (2 unique)"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoOfARemoteFile() throws Exception {
        // Registered before open, so the title tag read for REMOTE must show in the dialog's
        // title.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        open();
        Dialog dialog = trackInfo(indexOf(REMOTE));
        assertTrue(text(dialog, R.id.title_text).contains("Tagged Title"));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        open();
        shadowOf(station).clickMenuItem(R.id.share);
        // With nothing playing, share still sends a text starting with Listening to.
        Intent idle = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, idle.getAction());
        assertTrue(idle.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to "));
        click(R.id.play);
        shadowOf(station).clickMenuItem(R.id.share);
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        // Once playing, the text is the service's now-playing text followed by the track's URI.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Listening to " + audio.getNowPlayingText() + " http://127.0.0.1:18089/"));
    }

    @Test
    public void gotoCurrentTrackSaysThereIsNone() {
        open();
        shadowOf(station).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", toast());
    }

    @Test
    public void rotationKeepsTheDialogAndThePlaylist() throws Exception {
        open();
        // The dialog's title is read before recreate so it can be compared after recreation.
        String title = text(trackInfo(0), R.id.title_text);
        int count = recycler().getAdapter().getItemCount();
        controller.recreate();
        // recreate replaces the activity instance, so station has to be read from the controller
        // again.
        station = controller.get();
        run();
        assertEquals(count, recycler().getAdapter().getItemCount());
        // the framework shows a managed dialog again after recreation; Robolectric leaves that to the test
        station.showDialog(2);
        assertEquals(title, text(shadowOf(station).getDialogById(2), R.id.title_text));
    }

    @Test
    public void closingBeforeThePlayerConnectsReleasesTheBinding() {
        // Built without open or run and destroyed right after start; any binding it made must be
        // released.
        Robolectric.buildActivity(stationClass).create().start().stop().destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void upGoesBackToTheLauncher() {
        open();
        shadowOf(station).clickMenuItem(android.R.id.home);
        // Up starts the launcher and finishes the station.
        assertEquals(MainActivity.class.getName(), shadowOf(station).getNextStartedActivity().getComponent().getClassName());
        assertTrue(station.isFinishing());
    }

    @Test
    public void aTrackInfoRequestForNoTrackOnlyClosesTheProgress() {
        open();
        // Row 99 is past the playlist's end, so there is no track to look up and the info dialog
        // must not appear.
        contextItem(6, 99);
        Host.idle();
        assertNull(shadowOf(station).getDialogById(2));
    }

    @Test
    public void withNoPlaylistYetNextSaysSo() {
        // Built without the launcher and without run, so no playlist has reached the service and
        // next shows a toast instead of playing.
        controller = Robolectric.buildActivity(stationClass).setup();
        station = controller.get();
        station.findViewById(R.id.next).performClick();
        assertEquals("No playlist", toast());
    }

    /** The ringtone items are switched off in every station; switched on, their checks run in order. */
    @Test
    public void theSwitchedOffRingtonePath() throws Exception {
        open();
        // Group 1 is the ringtone item; while switched off it starts no service.
        contextItem(1, indexOf(REMOTE));
        assertNull("switched off: nothing happens", shadowOf(app).peekNextStartedService());
        // Every boolean field whose name matches ringtone followed by allowed or enabled, in any
        // case, or is exactly allowRingtone, is set true by reflection, so the checks below run in
        // each station whatever its flag is called.
        for (Field allowed : stationClass.getDeclaredFields()) {
            if (allowed.getType() == boolean.class && allowed.getName().matches("(?i).*ringtone.*(allowed|enabled)|allowRingtone")) {
                allowed.setAccessible(true);
                allowed.set(station, true);
            }
        }
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");

        // Each failing condition is set, checked by its toast and then restored before the next
        // one, so the checks are met in storage, live stream, phone order.
        ShadowEnvironment.setExternalStorageState("removed");
        contextItem(1, indexOf(REMOTE));
        assertEquals("Cannot set the ringtone: no external storage", toast());
        ShadowEnvironment.setExternalStorageState("mounted");
        // Row 0 is the live stream.
        contextItem(1, 0);
        assertEquals("A live stream cannot be set as ringtone", toast());
        shadowOf(station.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        contextItem(1, indexOf(REMOTE));
        assertEquals("Cannot set a ringtone on a device without a phone", toast());
        shadowOf(station.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

        // Listening starts before the item is chosen, so the ringtone service's result broadcast
        // is caught.
        List<Intent> results = Host.listen(app, "com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET");
        contextItem(1, indexOf(REMOTE));
        run();
        assertEquals(1, results.size());
        // The URI the service reports must now be the system's default ringtone.
        assertEquals(results.get(0).getStringExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.URI"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString());
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE"));
        assertTrue(Settings.System.canWrite(app));
    }
}
