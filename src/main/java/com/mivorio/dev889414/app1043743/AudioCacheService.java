/*
 * Runs an Android service that keeps the selected audio cache map, starts downloads into it, and
 * saves or loads maps through separate saver, loader and updater services. Requests arrive through
 * onStartCommand, a bound ServiceBinder or the AudioCacheController methods. Results come back as
 * local broadcasts that four inner receivers handle; they are registered in onCreate and
 * unregistered in onDestroy, and they turn results into map state changes and AudioCache.broadcast
 * intents for listeners. activeDownloads and pendingDownloads track downloads in flight: the map
 * is saved if changed and the foreground notification removed when the count falls to zero.
 * savingFileName and loadingFileName mark the save and plain load in progress, and the static
 * registeredMaps holds maps by cache file name.
 */
package com.mivorio.dev889414.app1043743;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Turns FileDownloader broadcasts into cache-map state, progress notifications and AudioCache
     * broadcasts. An intent belongs to this service when its AUDIO_CACHE_FILENAME equals
     * currentFileName (currentCache) or when the current map already has an entry for the URI.
     * Other intents are ignored, except that a DOWNLOADED for another cache is forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheKey = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.AUDIO_CACHE_FILENAME");
            // A missing cache name makes currentCache false, so such intents depend on the
            // map-entry check. For example, a download started under cache "a" that finishes after
            // selectCache("b") arrives with currentCache false.
            boolean currentCache = audioCacheKey != null && audioCacheKey.equals(currentFileName);
            if ("com.mivorio.dev889414.app1043743.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI");
                // Drops empty URIs and URIs foreign to this cache before touching the map, so a
                // DOWNLOADING broadcast from another cache never raises activeDownloads.
                if (fromUri == null || fromUri.length() <= 0 || (!currentCache && !cacheMap.hasEntry(fromUri))) return;
                String toPath = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.TO_PATH");
                cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                // The URI is marked pending and counted even when another request started it, so
                // its later DOWNLOADED, CANCELLED or ERROR broadcast decrements activeDownloads.
                if (!isPendingDownload(fromUri)) {
                    activeDownloads++;
                    addPendingDownload(fromUri);
                }
                // Relays the event to listeners as AudioCache.broadcast.DOWNLOADING with the same
                // URI and target path.
                broadcastDownloading(fromUri, toPath);
                return;
            }
            if ("com.mivorio.dev889414.app1043743.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (currentCache || cacheMap.hasEntry(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.TO_PATH");
                    // Marks the finished entry pinned. deleteCache sets pinned back to false once
                    // the file is removed.
                    cacheMap.setPinned(fromUri, true);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay PendingIntent travels from startDownload through the downloader
                    // and is fired once the file is complete. A PendingIntent that was already
                    // cancelled is ignored.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent startIntent = intent.getParcelableExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY_INTENT");
                        if (startIntent != null) {
                            try {
                                startIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // finished must be computed before the URI leaves pendingDownloads, because
                    // isPendingDownload returns false afterwards. It decides whether this
                    // completion decrements activeDownloads.
                    boolean finished = currentCache || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        // pendingDownloads goes back to null when empty; isPendingDownload and
                        // addPendingDownload treat null as the empty set.
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // When the last active download ends, the counter is clamped to zero, the map
                    // is saved if anything changed since the last save, and the foreground
                    // notification is removed. Example: two downloads give activeDownloads 2; the
                    // first DOWNLOADED leaves 1, and the second reaches 0 and triggers
                    // saveIfChanged.
                    if (finished) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!currentCache) {
                    // The file belongs to another cache: let the updater record it there
                    String updaterPath = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.TO_PATH");
                    // Forwards only when the cache name, URI and target path are all non-empty.
                    // The updater receives every original extra plus AUDIO_CACHE_FILENAME, KEY and
                    // PATH, and AudioCacheUpdaterReceiver handles its SAVED, CANCELLED and ERROR
                    // broadcasts.
                    if (audioCacheKey != null && audioCacheKey.length() > 0 && fromUri != null && fromUri.length() > 0 && updaterPath != null && updaterPath.length() > 0) {
                        Intent updaterIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUDIO_CACHE_FILENAME", audioCacheKey);
                        updaterIntent.putExtra("com.mivorio.dev889414.app1043743.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PATH", updaterPath);
                        // On API 26 and later this goes through startForegroundService, which
                        // expects the started service to call startForeground promptly.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.mivorio.dev889414.app1043743.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI");
                // The same ownership filter as DOWNLOADING, so progress for foreign caches never
                // changes the notification.
                if (fromUri == null || fromUri.length() <= 0 || (!currentCache && !cacheMap.hasEntry(fromUri))) return;
                long currentBytes = intent.getLongExtra("com.mivorio.dev889414.app1043743.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.mivorio.dev889414.app1043743.extra.TOTAL_BYTES", 0);
                // Only the last path segment is shown: "/x/cache/song.mp3" becomes "song.mp3". A
                // backslash is searched only when no forward slash exists, and a null path leaves
                // the text empty.
                String fileName = "";
                String toPath = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.TO_PATH");
                if (toPath != null) {
                    fileName = toPath;
                    int slash = fileName.lastIndexOf('/');
                    if (slash < 0) {
                        slash = fileName.lastIndexOf('\\');
                    }
                    if (slash >= 0) {
                        fileName = fileName.substring(slash + 1);
                    }
                }
                // Reuses the shared builder, so earlier settings such as the title and flags carry
                // over to this update.
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) totalBytes, (int) currentBytes, false)
                        .build();
                // Posting under R.id.audio_download_notification replaces the foreground
                // notification that startDownload showed instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.mivorio.dev889414.app1043743.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(fromUri)) {
                        // The entry is marked CANCELLED whenever the cache owns it.
                        // activeDownloads drops only for a download this service counted (current
                        // cache or pending), so cancels for downloads it never counted leave the
                        // counter unchanged.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (currentCache || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev889414.app1043743.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        // A non-empty ERROR_MESSAGE is passed on as the FILE extra of
                        // AudioCache.broadcast.ERROR. Otherwise broadcastError sends the same
                        // action with an empty FILE.
                        String message = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev889414.app1043743.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Counter handling mirrors CANCELLED: the pending key is released, and
                        // reaching zero saves if changed and leaves the foreground.
                        if (currentCache || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles results from AudioCacheUpdater, which is started for downloads that finished under
     * another cache. SAVED fires any autoplay intent and always re-broadcasts DOWNLOADED.
     * CANCELLED and ERROR only release keys that are still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev889414.app1043743.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent startIntent = intent.getParcelableExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY_INTENT");
                        if (startIntent != null) {
                            try {
                                startIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // Only keys this service counted decrement activeDownloads. DOWNLOADED is
                    // broadcast in both branches, so listeners also learn of files saved for other
                    // caches.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev889414.app1043743.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.KEY");
                // Keys that are not pending are ignored entirely, with no broadcast and no counter
                // change.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev889414.app1043743.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Completes the save that startSaver began. Every handled outcome clears savingFileName, which
     * lets startSaver accept the next save of that name, and then starts a load for queuedFileName
     * if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev889414.app1043743.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String audioCacheKey = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.FILENAME");
                // A null FILENAME, or a result for a name other than the save in progress, is
                // ignored.
                if (audioCacheKey == null || !audioCacheKey.equals(savingFileName)) {
                    return;
                }
                // lastSaveTime takes the time the save began, not the current time, so changes
                // made while the saver ran stay newer than lastSaveTime. Example: the save starts
                // at 1000, a change happens at 1500 and SAVED arrives at 2000; lastSaveTime
                // becomes 1000 and 1500 > 1000, so isChangedSinceSave stays true.
                lastSaveTime = saveStartTime;
                broadcastSave(audioCacheKey);
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            } else if ("com.mivorio.dev889414.app1043743.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String audioCacheKey = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.FILENAME");
                if (audioCacheKey != null && audioCacheKey.equals(savingFileName)) {
                    // broadcastCancelled serves both save and load cancellations; listeners tell
                    // them apart only by the FILENAME.
                    broadcastCancelled(audioCacheKey);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev889414.app1043743.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String audioCacheKey = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.FILENAME");
                if (audioCacheKey != null && audioCacheKey.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
        
    }

    /**
     * Handles AudioCacheLoader results for two kinds of load: plain loads started by startLoader
     * and tracked by loadingFileName, and merge-and-delete loads from mergeAndDeleteCache, which
     * are flagged by MERGE_AND_DELETE. In both cases the loaded map is looked up by file name
     * through getCacheMap.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev889414.app1043743.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String audioCacheKey = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.FILENAME");
                // A LOADED broadcast without a file name is dropped before either path runs.
                if (audioCacheKey == null || audioCacheKey.length() <= 0) return;
                if (intent.getBooleanExtra("com.mivorio.dev889414.app1043743.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;
                    // Merge the loaded cache into the current one, then delete its file
                    if (audioCacheKey != null && audioCacheKey.length() > 0 && !audioCacheKey.equals(currentFileName)) {
                        AudioCacheMap newMap = getCacheMap(audioCacheKey);
                        // If no map is registered under that name, nothing is merged and no LOADED
                        // broadcast is sent.
                        if (newMap != null) {
                            // The other cache's map receives this service's callbacks, absorbs the
                            // entries of the current map, and then becomes the current map under
                            // currentFileName.
                            newMap.deleteCallback = mapDeleteCallback;
                            newMap.statusListener = cacheStatusListener;
                            if (newMap != cacheMap && cacheMap != null) {
                                newMap.mergeFrom(cacheMap);
                            }
                            cacheMap = newMap;
                            putCacheMap(currentFileName, cacheMap);
                            // The merged cache's file in app-private storage is deleted
                            // asynchronously, with CacheFileDeleteListener as the callback.
                            File file = getFileStreamPath(audioCacheKey);
                            String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new CacheFileDeleteListener(AudioCacheService.this, filePath)).execute(filePath);
                            }
                            // Recording notfound_<name> makes mergeAndDeleteCache skip this name
                            // from now on. Removing it from registeredMaps stops getCacheMap from
                            // returning the merged map under its old name.
                            markNotFound(AudioCacheService.this, audioCacheKey);
                            if (audioCacheKey != null && audioCacheKey.length() > 0 && registeredMaps != null) {
                                registeredMaps.remove(audioCacheKey);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // Moving lastChangeTime forward makes the next saveIfChanged write the
                        // merged map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(audioCacheKey);
                    }
                    return;
                }
                // A plain load is applied only for the cache that is still selected. switchCache
                // with merge true folds the in-memory map, which may have gained entries while
                // loading, into the loaded one.
                if (audioCacheKey.equals(currentFileName)) {
                    switchCache(audioCacheKey, true);
                    if (audioCacheKey.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(audioCacheKey);
                    loadingFileName = "";
                } else if (audioCacheKey.equals(loadingFileName)) {
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev889414.app1043743.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioCacheKey = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.FILENAME");
                // A cancel for a load other than the one in progress is ignored.
                if (audioCacheKey != null && audioCacheKey.equals(loadingFileName)) {
                    broadcastCancelled(audioCacheKey);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev889414.app1043743.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String audioCacheKey = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.FILENAME");
                // For a merge-and-delete load, a missing file is recorded in preferences so
                // mergeAndDeleteCache will not request it again. No error is broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev889414.app1043743.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, audioCacheKey);
                    return;
                }
                if (audioCacheKey != null && audioCacheKey.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev889414.app1043743.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String audioCacheKey = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.FILENAME");
                // Errors from merge-and-delete loads produce no broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev889414.app1043743.extra.MERGE_AND_DELETE", false)) return;
                if (audioCacheKey != null && audioCacheKey.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs counted in activeDownloads whose completion has not been seen yet; null stands for
     * empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads in flight. It is clamped at zero on each decrement, and reaching zero
     * triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Name of the cache file whose map is cacheMap. It is empty until the first selectCache.
     */
    private String currentFileName = "";
    /**
     * Cache file the saver is writing, or empty. startSaver refuses a second save of the same name
     * until a saver result clears it.
     */
    private String savingFileName;
    /**
     * Times in milliseconds: lastChangeTime moves on each map status change and after loads and
     * merges, lastSaveTime is the start time of the last successful save, and saveStartTime is
     * when the running save began.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Cache file being read by a plain load, or empty. startLoader ignores a request for the same
     * name while it is set.
     */
    private String loadingFileName;
    /**
     * Name to load once the current save ends; startLoader clears it when it loads that same name.
     */
    private String queuedFileName = "";
    /**
     * Registry of maps keyed by cache file name, created lazily as a ConcurrentHashMap and reached
     * through the static putCacheMap and getCacheMap.
     */
    private static Map<String, AudioCacheMap> registeredMaps;
    /**
     * Attached to each map this service makes current; it turns file-deletion results into DELETED
     * broadcasts or ERROR broadcasts with a localized message.
     */
    private AudioCacheMap.CacheDeleteCallback mapDeleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map of the selected cache. switchCache and merges replace it and onDestroy sets it to null,
     * which is why the controller methods check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteCallback);
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Called by cacheStatusListener after each STATUS_CHANGE broadcast, when non-null.
     */
    private AudioCacheController.StatusListener statusListener;
    /**
     * Attached to each current map. Every status change moves lastChangeTime forward, so
     * isChangedSinceSave turns true, and then broadcasts STATUS_CHANGE.
     */
    private AudioCacheController.StatusListener cacheStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastState(key, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Registers a map for a cache file name, or unregisters the name when the map is null. Null or
     * empty names are ignored, and the registry is created on first use.
     */
    public static void putCacheMap(String cacheFile, AudioCacheMap cacheMap) {
        if (cacheFile != null && cacheFile.length() > 0) {
            if (registeredMaps == null) {
                registeredMaps = new ConcurrentHashMap<>();
            }
            if (registeredMaps != null) {
                if (cacheMap != null) {
                    registeredMaps.put(cacheFile, cacheMap);
                } else {
                    registeredMaps.remove(cacheFile);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String cacheFile) {
        if (cacheFile != null && cacheFile.length() > 0 && registeredMaps != null) {
            return registeredMaps.get(cacheFile);
        }
        return null;
    }

    public AudioCacheService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later notifications need a channel. "audio_cache" is low importance,
        // secret on the lock screen, with no badge, lights or vibration, and matches the channel
        // id used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null or EMPTY map is replaced so the service starts with a map of its own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteCallback);
        }
        // The listener has to be set here: cacheStatusListener is initialized after cacheMap, so
        // it was still null when the field map was built.
        this.cacheMap.statusListener = cacheStatusListener;
        // Setup listeners
        if (downloaderReceiver == null) {
            // Each receiver is registered with LocalBroadcastManager, so only broadcasts sent
            // within this app process reach it.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev889414.app1043743.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev889414.app1043743.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFileName starts as empty rather than null once the saver receiver is
                // registered.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev889414.app1043743.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev889414.app1043743.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves the current map only when a change is newer than the last save start; startSaver also
     * skips a name that is already being saved.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev889414.app1043743.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev889414.app1043743.AudioCache.action.SAVE_CACHE")) {
            String audioCacheKey = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFileName, for both save and load.
            if ((audioCacheKey == null || audioCacheKey.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                audioCacheKey = currentFileName;
            }
            boolean save = true;
            // With ONLY_IF_CHANGED the save runs only when isChangedSinceSave; without it the save
            // is forced.
            if (intent.getBooleanExtra("com.mivorio.dev889414.app1043743.extra.ONLY_IF_CHANGED", false)) {
                save = isChangedSinceSave();
            }
            if (save) {
                // The current map is written under audioCacheKey, even when that name differs from
                // currentFileName.
                saveCache(audioCacheKey);
            }
        } else if (action.equals("com.mivorio.dev889414.app1043743.AudioCache.action.LOAD_CACHE")) {
            String audioCacheKey = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.FILENAME");
            if ((audioCacheKey == null || audioCacheKey.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                audioCacheKey = currentFileName;
            }
            startLoader(audioCacheKey);
        } else if (action.equals("com.mivorio.dev889414.app1043743.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev889414.app1043743.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", false);
            PendingIntent startIntent = intent.getParcelableExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, startIntent);
        } else if (action.equals("com.mivorio.dev889414.app1043743.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Sends the state as its enum name in STATUS and the key in FILE.
     */
    void broadcastState(String key, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev889414.app1043743.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev889414.app1043743.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev889414.app1043743.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);

    }
    void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev889414.app1043743.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev889414.app1043743.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic failure with an empty FILE extra, sent when no file or message is known.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev889414.app1043743.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev889414.app1043743.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this puts the message in ERROR_MESSAGE and the key in FILE.
     */
    void broadcastFileError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev889414.app1043743.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev889414.app1043743.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev889414.app1043743.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that the named cache file was written.
     */
    void broadcastSave(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev889414.app1043743.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev889414.app1043743.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Records in the private "AudioCacheService" preferences that a cache file is gone; apply
     * writes in the background. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name, sets savingFileName and saveStartTime, and then
     * starts AudioCacheSaver as a foreground service. A request for the name already being saved
     * is dropped; changes made meanwhile stay newer than lastSaveTime and are written by a later
     * saveIfChanged.
     */
    private void startSaver(String cacheFilename, AudioCacheMap cacheMap) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (cacheMap != null) {
                if (!cacheFilename.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(cacheFilename, cacheMap);
                    intent.putExtra("com.mivorio.dev889414.app1043743.extra.FILENAME", cacheFilename);
                    savingFileName = cacheFilename;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a plain load and records loadingFileName. A request for the name
     * already loading is ignored, and a queued request for the same name counts as satisfied and
     * is cleared.
     */
    void startLoader(String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0 && !cacheFilename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev889414.app1043743.extra.FILENAME", cacheFilename);
            loadingFileName = cacheFilename;
            startService(intent);
            if (cacheFilename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * True when some change happened after the last completed save began. Both times start at 0,
     * so a fresh service reports no change.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Makes cacheFilename current. With no registered map, an empty map is installed and
     * registered at once and a load starts; its LOADED result calls back here with merge true if
     * the name is still current. With a registered map, the map gets this service's callbacks and,
     * when merging, absorbs the previous map's entries.
     */
    private void switchCache(String cacheFilename, boolean merge) {
        AudioCacheMap newMap = getCacheMap(cacheFilename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(mapDeleteCallback);
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(cacheFilename, cacheMap);
            startLoader(cacheFilename);
        } else {
            newMap.deleteCallback = mapDeleteCallback;
            newMap.statusListener = cacheStatusListener;
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFileName = cacheFilename;
    }

    /**
     * Creates the ArraySet lazily; adding a key twice keeps one copy.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * A null set or a null key counts as not pending.
     */
    boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Builds the notification once on channel "audio_cache". Callers set text and progress on this
     * same builder, so a later notification inherits values an earlier call set.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder= new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sent after a plain load is applied and after a merge.
     */
    void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev889414.app1043743.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev889414.app1043743.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev889414.app1043743.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev889414.app1043743.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADING and DOWNLOADED carry the source URI in FROM_URI and the local file in TO_PATH,
     * using the same extras as the downloader.
     */
    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev889414.app1043743.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev889414.app1043743.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev889414.app1043743.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev889414.app1043743.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always writes the current map, under whatever name is given.
     */
    private void saveCache(String cacheFilename) {
        startSaver(cacheFilename, cacheMap);
    }

    /**
     * mapName must not be null, and selecting the current name does nothing. The first selection,
     * with no current name, merges the unnamed in-memory map into the chosen cache. Moving between
     * named caches registers and saves the old map first and then switches without merging.
     */
    public void selectCache(String mapName) {
        if (mapName.length() <= 0) return;
        if (cacheMap != null) {
            if (mapName.equals(currentFileName)) return;
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCache(mapName, true);
                return;
            }
            putCacheMap(currentFileName, cacheMap);
            saveCache(currentFileName);
        }
        switchCache(mapName, false);
    }

    /**
     * Asks AudioCacheLoader to load another cache with MERGE_AND_DELETE; AudioCacheLoaderReceiver
     * then merges it into the current map and deletes its file. Names marked notfound_ in
     * preferences, and the current cache name, are skipped.
     */
    public void mergeAndDeleteCache(String mapName) {
        if (mapName.length() > 0) {
            boolean notFound = false;
            if (mapName.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + mapName, false);
                }
            }
            if (!notFound && !mapName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.FILENAME", mapName);
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public boolean download(String url) {
        // A plain download with no overwrite, no autoplay and no callback intent.
        return startDownload(url, false, false, null);
    }
    @Override
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            // Already downloading
            return true;
        }
        boolean accepted = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            String toPath;
            // Without overwrite, a cached entry whose file still exists is set READY and reported
            // as ALREADY_IN_CACHE instead of being downloaded again. A cached entry whose file is
            // missing falls through to a fresh download.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                toPath = cacheMap.getPath(fromUri);
                boolean exists = (new File(toPath)).exists();
                if (exists) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev889414.app1043743.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev889414.app1043743.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    accepted = true;
                }
            }
            if (!accepted && NetworkUtils.isCacheAllowed()) {
                // The entry is queued and pointed at a temporary path before the downloader
                // starts. TO_PATH is read back through getPath after setFilePath, and the cache
                // directory is created first.
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();
                String tempPath = cacheMap.getTempPath(fromUri);
                cacheMap.setFilePath(fromUri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", autoplay);
                // The cache name travels with the request so replies can be matched through
                // currentCache even after another cache is selected.
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // overwrite affects only the cache check above; the downloader always receives
                // OVERWRITE false.
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev889414.app1043743.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter rises and the service enters the foreground before the downloader
                // starts. The URI is added to pendingDownloads so that its DOWNLOADING broadcast
                // is not counted a second time.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPendingDownload(fromUri);
                accepted = true;
            }
        }
        return accepted;
    }
    @Override
    public void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev889414.app1043743.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }
    @Override
    public boolean deleteCache(final String fromUri) {
        if (cacheMap == null) return false;
        boolean accepted = false;
        if (fromUri != null && fromUri.length() > 0 && NetworkUtils.isCacheAllowed() && cacheMap.isCached(fromUri)) {
            accepted = true;
            final String path = cacheMap.getPath(fromUri);
            if (path == null || path.length() <= 0) {
                return accepted;
            }
            File file = new File(path);
            if (file.exists()) {
                // Captures the current map so the callback updates the map that held the file,
                // even if cacheMap is switched before the task finishes.
                final AudioCacheMap map = cacheMap;
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            map.setPinned(fromUri, false);
                            map.setState(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(new String[]{path});
            } else {
                cacheMap.setPinned(fromUri, false);
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
            }
        }
        return accepted;
    }

    /**
     * When no map is set these accessors return empty defaults: CacheItem.empty(), "" or false.
     */
    @Override
    public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    @Override
    public boolean isInCache(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public boolean hasCacheEntry(String key) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(key);
        }
        return false;
    }

    /**
     * Writes go straight to the current map and are dropped when there is none.
     */
    @Override
    public void setPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }

    @Override
    public void updateStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    @Override
    public void updateProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }
    /**
     * Assigned in onCreate. Every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
}
