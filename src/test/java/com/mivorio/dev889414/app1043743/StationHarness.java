/*
 * Base class for the station tests. setUp starts Host and gets an AudioService through a
 * ServiceController. open builds the launcher MainActivity, clicks the row for stationClass, and
 * builds that station from the intent the launcher started. tearDown destroys the station, if one
 * was built, and the service. Tests drive the station through helpers that lay out the
 * RecyclerView, click views, pick context items by group and row, and wait for the info dialog (id
 * 2) or a toast. They call run after each action that starts services, so Host.runServices hands
 * those services to audio.
 */
package com.mivorio.dev889414.app1043743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** A station opened from the launcher on the test phone, with the playback service bound and the services run. */
abstract class StationHarness {
    /**
     * URI of the playlist's remote file row; the tag helpers key the metadata shadow by it, and
     * tests find its row with indexOf.
     */
    static final String REMOTE = "http://127.0.0.1:18089/track.mp3";

    /**
     * The station under test; open finds its launcher row by comparing it with
     * MainActivity.STATIONS.
     */
    final Class<? extends Activity> stationClass;
    Application app;
    ServiceController<AudioService> audioController;
    AudioService audio;
    /**
     * Null until open or a test builds a station; tests that destroy the station themselves set it
     * back to null so tearDown does not destroy it twice.
     */
    ActivityController<? extends Activity> controller;
    Activity station;

    /** The launcher's stations but the given ones, as parameters {name, class} of a parameterized test. */
    static List<Object[]> stationsExcept(List<Class<?>> left) {
        // Each station not in left becomes {simple name, class}, in MainActivity.STATIONS order;
        // the name labels the parameterized run.
        List<Object[]> stations = new ArrayList<>();
        for (Class<?> station : MainActivity.STATIONS) {
            if (!left.contains(station)) {
                stations.add(new Object[] {station.getSimpleName(), station});
            }
        }
        return stations;
    }

    /** The host's media framework cannot read the tags of the remote track. */
    static void remoteTagsUnreadable() {
        // Registered for REMOTE with an empty header map; each test that uses it calls it before
        // open, so the station's first read already throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
    }

    StationHarness(Class<? extends Activity> stationClass) {
        this.stationClass = stationClass;
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        audioController = Host.bindableAudioService(app);
        // This one service instance is what every test inspects, and open and run pass it to
        // Host.runServices.
        audio = audioController.get();
    }

    @After
    public void tearDown() {
        // controller is null when a test built no station or already destroyed its own.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audioController.destroy();
    }

    /** Opens the station from the launcher and lets its playlist arrive. */
    void open() {
        // setup takes the launcher through create, start and resume, so its list is in place.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        // The launcher's list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) launcher.get().findViewById(android.R.id.content)).getChildAt(0);
        // Searches STATIONS from the end down to stationClass; a class missing from STATIONS ends
        // in an ArrayIndexOutOfBoundsException.
        int position = MainActivity.STATIONS.length - 1;
        while (MainActivity.STATIONS[position] != stationClass) {
            position--;
        }
        // The position found is clicked as the list row, with a row view freshly built by the
        // adapter; the assert below checks that this row started the station.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(stationClass.getName(), intent.getComponent().getClassName());
        // The station is built from the launcher's own intent, so it gets the same extras a real
        // start would.
        controller = Robolectric.buildActivity(stationClass, intent).setup();
        station = controller.get();
        // Passes the services the station started to audio, so its playlist has arrived before the
        // test goes on.
        Host.runServices(app, audio);
    }

    void run() {
        Host.runServices(app, audio);
    }

    RecyclerView recycler() {
        // findViewHolderForAdapterPosition finds holders only for laid-out rows, so each call
        // measures and lays out the list at 1080 by 1920 first.
        RecyclerView recycler = station.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    AudioItem item(int position) {
        // Goes through recycler(), so each call lays the list out again.
        return ((PlaylistAdapter) recycler().getAdapter()).getItem(position);
    }

    int indexOf(String uri) {
        RecyclerView.Adapter<?> adapter = recycler().getAdapter();
        // Returns the first row whose uri equals the given one; if no row matches, the test fails
        // with that URI as the message.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (item(i).uri.equals(uri)) {
                return i;
            }
        }
        throw new AssertionError(uri);
    }

    void click(int id) {
        // Unlike a bare performClick, runs the services after the click.
        station.findViewById(id).performClick();
        run();
    }

    void contextItem(int group, int position) {
        // The row position travels as the item id and the group id chooses the action; the tests
        // use group 6 for track info, 4 for share and 1 for ringtone.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        station.onContextItemSelected(item);
    }

    String text(int id) {
        return ((TextView) station.findViewById(id)).getText().toString();
    }

    String toast() {
        // Text of the latest toast, or null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Track info through the row's context item: the dialog that shows it. */
    Dialog trackInfo(int position) throws InterruptedException {
        contextItem(6, position);
        // The lookup finishes asynchronously, so waitFor polls until dialog 2 both exists and
        // shows.
        Host.waitFor(() -> shadowOf(station).getDialogById(2) != null && shadowOf(station).getDialogById(2).isShowing());
        Dialog dialog = shadowOf(station).getDialogById(2);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Track info through the row's context item, when it fails: the toast that says so. */
    String trackInfoToast(int position) throws InterruptedException {
        contextItem(6, position);
        // Waits for any toast at all, so a toast shown earlier in the same test would end the wait
        // at once.
        Host.waitFor(() -> toast() != null);
        return toast();
    }

    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view counts as empty text, so asserts cannot tell hidden from blank.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

}
