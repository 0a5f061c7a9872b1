/*
 * Drives AudioCacheService through its onStartCommand intents under Robolectric. Robolectric
 * records each IntentService the code starts, and runNext runs it by hand in order. Each test then
 * checks the broadcasts, cache entry states, files on disk and the foreground notification. setUp
 * gathers the cache's and downloader's broadcasts into one list. It also sets the static map for
 * audio_cache.dat to null before it creates the service. tearDown destroys the current service,
 * including the one rebuilt mid-test.
 */
package com.mivorio.dev889414.app1043743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache's jobs through AudioCacheService's and FileDownloader's intents, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev889414.app1043743.";
    private static final String TRACK = "http://127.0.0.1:18089/track.mp3";
    private Application app;
    private org.robolectric.android.controller.ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        broadcasts = Host.listen(app, P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED",
                P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.SAVED",
                P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.STATUS_CHANGE",
                P + "FileDownloader.broadcast.PROGRESS", P + "FileDownloader.broadcast.DOWNLOADING");
        // The map is held statically, so it outlives a service instance; nulling it before create
        // keeps one test's index from reaching the next.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Runs the next service that was started, which must be of the given class. */
    private <T extends IntentService> T runNext(Class<T> type) {
        // A started service is recorded, not run; each one is taken in start order and must be of
        // the expected class, so a test fails if another service was started first.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // handleIntent runs onHandleIntent on the test thread, so the service's work is done
        // before Host.idle and before runNext returns.
        T started = Robolectric.buildIntentService(type, intent).create().handleIntent().get();
        Host.idle();
        return started;
    }

    /**
     * Every call uses start id 1; with autoplay, the PendingIntent travels with the request and is
     * started once the download ends, as the first test checks.
     */
    private void download(String url, PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
        if (autoplay != null) {
            intent.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        }
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Matches the exact action against every broadcast collected since setUp, so neither order nor
     * count is checked.
     */
    private boolean saw(String action) {
        return broadcasts.stream().anyMatch(i -> i.getAction().equals(action));
    }

    /**
     * Polls for about two seconds, 100 rounds of 20 ms, for work that is not done when
     * onStartCommand or runNext returns, such as the delete and the merge.
     */
    private void waitForTasks() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            Host.idle();
        }
    }

    @Test
    public void downloadSavesTheTrackInTheCacheAndStartsTheAutoplayIntent() {
        Intent play = new Intent(P + "audio.action.PLAY").setClass(app, AudioService.class);
        download(TRACK, PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE));
        assertNotNull("the download notification shows", shadowOf(service).getLastForegroundNotification());
        // The entry is already QUEUED right after onStartCommand, before FileDownloader has run.
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(TRACK).state);
        runNext(FileDownloader.class);
        assertTrue(saw(P + "FileDownloader.broadcast.DOWNLOADING"));
        assertTrue(saw(P + "FileDownloader.broadcast.PROGRESS"));
        assertTrue(saw(P + "AudioCache.broadcast.DOWNLOADED"));
        CacheItem item = service.getCacheItem(TRACK);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        // The served track is 40 * 417 = 16680 bytes, so this length shows the whole body reached
        // the cache file.
        assertEquals(40 * 417, new File(service.getCachePath(TRACK)).length());
        // The notification ends with the download, and the autoplay intent is the next service
        // started after FileDownloader.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
        // a second request finds the track cached and ends its notification at once
        download(TRACK, null);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        download("http://127.0.0.1:18089/page.html", null);
        runNext(FileDownloader.class);
        // The HTML content type fails the download: the entry turns ERROR, and the message travels
        // in the extra named FILE.
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem("http://127.0.0.1:18089/page.html").state);
        Intent error = broadcasts.stream().filter(i -> i.getAction().endsWith("AudioCache.broadcast.ERROR")).findFirst().get();
        assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.FILE"));
        assertFalse(saw(P + "AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void anExistingFileIsKeptWhenOverwriteIsFalse() throws Exception {
        File existing = new File(app.getFilesDir(), "kept.mp3");
        Files.write(existing.toPath(), new byte[] {1, 2, 3});
        // An intent with no action is sent straight to FileDownloader, without going through
        // AudioCacheService.
        Intent intent = new Intent().putExtra(P + "extra.FROM_URI", TRACK).putExtra(P + "extra.TO_PATH", existing.getPath())
                .putExtra(P + "extra.OVERWRITE", false);
        List<Intent> done = Host.listen(app, P + "FileDownloader.broadcast.DOWNLOADED");
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        Host.idle();
        // DOWNLOADED still reports the path, but the three bytes written above remain and no
        // DOWNLOADING broadcast was seen, so no transfer began.
        assertEquals(existing.getPath(), done.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(3, existing.length());
        assertFalse(saw(P + "FileDownloader.broadcast.DOWNLOADING"));
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsTheEntry() throws Exception {
        download(TRACK, null);
        runNext(FileDownloader.class);
        File file = new File(service.getCachePath(TRACK));
        // Start id 2 follows the download's id 1; the checks wait for waitForTasks because the
        // delete is not done when onStartCommand returns.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", TRACK), 0, 2);
        waitForTasks();
        assertFalse(file.exists());
        assertTrue(saw(P + "AudioCache.broadcast.DELETED"));
        // The entry stays in the index after its file is deleted; only its pinned flag is cleared.
        assertFalse(service.getCacheItem(TRACK).pinned);
    }

    @Test
    public void theIndexIsSavedLoadedAndMerged() throws Exception {
        service.selectCache("audio_cache.dat");
        // selectCache starts an AudioCacheLoader, which has to be taken first so that the
        // FileDownloader after it matches runNext's expected class.
        runNext(AudioCacheLoader.class); // nothing saved yet
        download(TRACK, null);
        runNext(FileDownloader.class);
        // the finished download saves the changed index by itself
        runNext(AudioCacheSaver.class);
        assertTrue(saw(P + "AudioCache.broadcast.SAVED"));
        assertTrue(new File(app.getFilesDir(), "audio_cache.dat").exists());

        // a new service loads the saved index
        controller.destroy();
        // Nulling the static map again means the DOWNLOADED state checked below can only come from
        // the saved file, read by AudioCacheLoader.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService reloaded = controller.get();
        reloaded.selectCache("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        assertEquals(CacheItem.CacheState.DOWNLOADED, reloaded.getCacheItem(TRACK).state);

        // another index is merged into it and its file deleted
        AudioCacheMap other = new AudioCacheMap(null);
        // A second index with one STOPPED entry, written under its own file name in the app's
        // files folder.
        other.setState("http://127.0.0.1:18089/other.mp3", CacheItem.CacheState.STOPPED);
        other.write(app, "Radio264755_cache.dat");
        reloaded.mergeAndDeleteCache("Radio264755_cache.dat");
        // The merge starts a loader for the other file; the file's deletion is only checked after
        // waitForTasks.
        runNext(AudioCacheLoader.class);
        waitForTasks();
        assertTrue(reloaded.hasCacheEntry("http://127.0.0.1:18089/other.mp3"));
        assertTrue(reloaded.hasCacheEntry(TRACK));
        assertFalse(new File(app.getFilesDir(), "Radio264755_cache.dat").exists());
    }

    @Test
    public void aCancelledDownloadEndsCancelled() {
        download(TRACK, null);
        Intent request = shadowOf(app).getNextStartedService();
        // Built but not handled yet, so the cancel reaches this downloader before onHandleIntent
        // runs.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // a cancel with no extras cancels whatever runs
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 1);
        // Called directly after the cancel, so the request is handled as already cancelled and the
        // entry ends CANCELLED.
        downloader.onHandleIntent(request);
        Host.idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(TRACK).state);
        assertFalse(saw(P + "AudioCache.broadcast.DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // No autoplay intent was given, and no further service is started after the cancel.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
