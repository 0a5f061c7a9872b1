/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A cancel request is handled at once in
 * onStartCommand on the main thread: it sets volatile flags that the worker checks, so a running
 * job can see it. Every step writes a PlaylistStatus both to a field and to private
 * SharedPreferences, so static helpers can read progress from any context. The static
 * currentPlaylist is shared with callers: the loaded and expanded paths replace it, and expand and
 * save read it.
 */
package com.mivorio.dev889414.app1043743;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev889414.app1043743.Playlist.PlaylistExpander;
import com.mivorio.dev889414.app1043743.Playlist.PlaylistLoader;
import com.mivorio.dev889414.app1043743.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each intent handled here runs on a worker thread, one at a time in arrival order, so a load, an
 * expand and a save never overlap.
 */
public class Radio264775_PlaylistManager extends IntentService {

    private static final String PKGNAME = "com.mivorio.dev889414.app1043743.Radio264775.PlaylistManager";

    private static final String ACTION_LOAD = PKGNAME + ".action.LOAD";
    private static final String ACTION_SAVE = PKGNAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PKGNAME + ".action.CANCEL";
    private static final String ACTION_EXPAND = PKGNAME + ".action.EXPAND";

    /**
     * Written on the main thread by a cancel request and read by the worker, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so cancel and onDestroy can mark it cancelled.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and can be read or replaced through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private static final String PLAYLIST_BROADCAST_PKGNAME = PKGNAME + ".broadcast";
    private static final String PLAYLIST_BROADCAST_LOADED = PLAYLIST_BROADCAST_PKGNAME + ".PLAYLIST_LOADED";
    private static final String PLAYLIST_BROADCAST_NOT_LOADED = PLAYLIST_BROADCAST_PKGNAME + ".PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_BROADCAST_SAVED = PLAYLIST_BROADCAST_PKGNAME + ".PLAYLIST_SAVED";
    private static final String PLAYLIST_BROADCAST_EXPANDED = PLAYLIST_BROADCAST_PKGNAME + ".PLAYLIST_EXPANDED";
    private static final String PLAYLIST_BROADCAST_ERROR = PLAYLIST_BROADCAST_PKGNAME + ".ERROR";

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PKGNAME = "com.mivorio.dev889414.app1043743.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_PKGNAME + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PKGNAME + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PKGNAME + ".PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PKGNAME + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PKGNAME + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PKGNAME + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PKGNAME + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PKGNAME + ".STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PKGNAME + ".SAVE_AFTER_EXPANDING";

    public Radio264775_PlaylistManager() {
        super("Radio264775_PlaylistManager");
    }

    public static String getActionPrefix() {
        // Every action string above starts with this prefix, so a caller can use it to tell this
        // service's actions apart.
        return PKGNAME + '.';
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null) {
            String action = i.getAction();
            // Cancellation must act before super queues the intent, or it would wait behind the
            // job it is meant to stop. The queued cancel intent still reaches onHandleIntent
            // later, which matches no branch and does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(i, flags, startId);
    }

    @Override
    public void onDestroy() {
        final PlaylistStatus s = status;
        // A loader that is saving is left alone, so destroying the service does not cut a save
        // short; a pending or running load is cancelled.
        if ((s != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
            loader.state = LoaderState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (ACTION_LOAD.equals(intent.getAction())) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty file name never reaches the loader and is reported as
                // ERROR_LOADING.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist p = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, so a load that was cancelled
                    // mid-way reports CANCELLED_LOADING instead of a result.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        if (p != null) {
                            broadcastPlaylistLoaded(p, fileName);
                        } else {
                            // A null result that was not cancelled carries the status loadPlaylist
                            // left, for example STALE, NOT_FOUND or ERROR_LOADING, so receivers
                            // can tell why.
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_BROADCAST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(intent.getAction())) {
                setStatus(PlaylistStatus.EXPANDING);
                final Resources res;
                // Expansion always works on the shared current playlist; with none set it fails
                // with ERROR_EXPANDING and no playlist id.
                Playlist c = currentPlaylist;
                final String plId = (c != null) ? c.id : null;
                Playlist p = null;
                if (c != null) {
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException otherwise, including for the default of 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both a non-empty file name and the extra set to
                    // true.
                    final boolean save = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, c.id);
                        return;
                    } else if (c == null) {
                        p = null;
                    } else {
                        res = getResources();
                        if (res != null) {
                            // The new expander is stored in the field before it runs, so a cancel
                            // request arriving mid-expansion can reach it.
                            expander = new PlaylistExpander(c.id, c.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander copies the source playlist's metadata so the built
                                // playlist keeps it.
                                expander.author = c.author;
                                expander.imageUrl = c.imageUrl;
                                expander.album = c.album;
                                expander.category = c.category;
                                expander.ownerClassName = c.ownerClassName;
                                p = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                p = null;
                            }
                        } else {
                            p = null;
                        }
                    }
                    // Cancellation is tested before the result, so an expansion cancelled late
                    // reports CANCELLED_EXPANDING even if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the source playlist c, while the broadcast and
                        // currentPlaylist take the built playlist p.
                        AudioService.onPlaylistExpanded(c);
                        broadcastPlaylistExpanded(p);
                        if (save) savePlaylist(p, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(intent.getAction())) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio264775_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 makes loadPlaylist accept a saved copy of any age.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the loaded playlist only when it is fresh enough, and sets the status on every path
     * except a cancelled read.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist p = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            PlaylistStatus s = null;
            try {
                // The time is taken before reading, so the age is measured from when the load
                // started.
                final long ts = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled read returns null and leaves the status at LOADING; a failed read
                // returns null with ERROR_LOADING.
                if (loader.isCancelled())
                    return null;
                if (loader.hasFailed()) {
                    s = PlaylistStatus.ERROR_LOADING;
                    return null;
                }
                // With a one-day limit of 86400000 ms, a copy saved two hours ago has age 7200000
                // and is FRESH. A copy 25 hours old, or one whose timestamp is in the future
                // (negative age), is STALE and yields null.
                final long age = ts - loader.timestamp;
                // A non-positive max age accepts a saved copy of any age.
                if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                    p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                } else {
                    s = PlaylistStatus.STALE;
                }
            } catch (FileNotFoundException fex) {
                s = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioex) {
                ioex.printStackTrace();
                s = PlaylistStatus.ERROR_LOADING;
            } finally {
                // FRESH is set inline before AudioService is notified; the finally block writes
                // only the other outcomes.
                if (s != null) setStatus(s);
            }
        }
        return p;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // Reads the stored status rather than the field, so it works from any context without a
        // service instance.
        final PlaylistStatus s = readStatus(context);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that no longer matches a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PKGNAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                s = PlaylistStatus.valueOf(statusName);
            }
        }
        return s;
    }

    /**
     * The loader field is replaced by one wrapping p, so onDestroy sees a saving loader and leaves
     * it running. Invalid arguments and IOExceptions both end in ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist p, String fileName) {
        if (p != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(p);
            if (loader == null) return;
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first so broadcasts sent right after use the new status. commit writes
        // synchronously, so readStatus in other components sees the value once this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PKGNAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(PLAYLIST_BROADCAST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast, so receivers calling
            // getCurrentPlaylist already get the new one.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, fileName);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {

        Intent i = new Intent();
        i.setAction(PLAYLIST_BROADCAST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(PLAYLIST_BROADCAST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one before receivers are told.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed or was cancelled; the file name and
        // playlist id are added only when known.
        final PlaylistStatus s = status;
        i.putExtra(EXTRA_STATUS, s.name());
        if (fileName != null) i.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
}
