/*
 * Loads, expands and saves playlists on an IntentService worker thread, handling one LOAD, EXPAND
 * or SAVE intent at a time. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can poll it through getStatus and the
 * isLoading/isSaving/isExpanding helpers. Results go out as local broadcasts (loaded, not loaded,
 * expanded, saved, error) that carry the filename, the playlist id or the status name. The loaded
 * or expanded playlist is kept in a static field, and EXPAND and SAVE act on whatever that field
 * holds, so they need an earlier successful LOAD or a setCurrentPlaylist call. CANCEL is acted on
 * in onStartCommand on the main thread, because onHandleIntent would only reach it after the
 * current job finishes.
 */
package com.mivorio.dev889414.app1043743;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264776_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist. Here it is replaced only after a successful load
     * or expansion, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Latest status of this instance. Broadcasts report status.name() from this field, while
     * getStatus reads the persisted copy written by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel work. loader holds either the current load
     * or, during a save, a loader that wraps the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so any later LOAD or EXPAND
     * handled by the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every result is sent through it, so broadcasts stay inside this app
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio264776_PlaylistManager() {
        super("Radio264776_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file. The max age extra is 0, which loadPlaylist treats
     * as no age limit, so a load started from this intent never ends as STALE.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.action.LOAD", null,
                context, Radio264776_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Shared prefix of every action and broadcast name, for example prefix + "broadcast.ERROR".
     * The extra keys use a different prefix that lacks the Radio264776 part.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.";
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component without a reference
     * to the running service. It returns UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both helpers report true
     * during an expansion.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components supply the playlist that EXPAND and SAVE will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent.
     * CANCEL takes effect here: it flags the instance, marks the loader CANCELLED and cancels the
     * expander, while the worker may still be using them.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels any expander that is
                // still running or pending, and the loader too unless a save is under way.
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The expander is always cancelled here. The loader is cancelled only when it is still running
     * or pending and the status is not SAVING.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {  // A save in progress is not cancelled
            if (loader != null &&
                    (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a SAVE sent after a
     * successful LOAD sees the playlist that load produced.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is
                // one day. createLoadIntent always sends 0 instead.
                final long maxAge = intent.getLongExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);
                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = null;
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, because a cancel from onStartCommand can
                    // arrive mid-load. Any cancel flag wins, and the loaded playlist is then
                    // dropped without updating currentPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE or
                        // NOT_FOUND. A cancelled load leaves it at LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                // With no current playlist, EXPAND reports ERROR_EXPANDING with a null playlist
                // id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME");
                    boolean savePlaylist = false;
                    // Saving after expansion needs the flag to be true and a filename that is not
                    // empty. A null filename still passes this test and is then rejected by
                    // savePlaylist with ERROR_SAVING.
                    if (!"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false) == true) {
                        savePlaylist = true;
                    }

                    Playlist newPlaylist = null;
                    // A CANCEL received earlier by this instance stops the request here, before
                    // any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                        return;
                    } else {
                        Resources resources = null;
                        if (playlist != null) {
                            resources = getResources();
                            if (resources != null) {
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it. It inherits the folder settings and owner from the current playlist.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    expander.path = playlist.folder;
                                    expander.sortOrder = playlist.sortOrder;
                                    expander.recursive = playlist.recursive;
                                    expander.skipHidden = playlist.skipHidden;
                                    expander.ownerClassName = playlist.ownerClassName;
                                    // Each resource id comes from an extra that defaults to 0 and
                                    // names a string array. The four arrays are passed to expand
                                    // in the order files, titles, descriptions, track types.
                                    String[] files = resources != null ? resources.getStringArray(filesResId) : null;
                                    String[] titles = resources != null ? resources.getStringArray(titlesResId) : null;
                                    String[] descriptions = resources != null ? resources.getStringArray(descriptionsResId) : null;
                                    String[] trackTypes = resources != null ? resources.getStringArray(trackTypesResId) : null;
                                    // The result of build() becomes the expanded playlist, used
                                    // only if the cancel check below passes.
                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // onStartCommand or onDestroy may have cancelled the expander during expand. A
                    // cancelled result is dropped, and the current playlist stays as it was.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                        return;
                    }

                    // On success the status becomes EXPANDED and currentPlaylist is replaced
                    // before the broadcast. Any save runs only afterwards and moves the status on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (savePlaylist) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                }
            } else if ("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds. With no playlist, or with a null or empty
                // filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the loaded playlist or null, leaving the reason in status: ERROR_LOADING on failure
     * or I/O error, NOT_FOUND for a missing file, STALE for an out-of-range age. A cancelled load
     * that did not fail returns null and leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so the time spent loading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAge of 0 or less turns the check off. Example: with maxAge 86,400,000
                    // and a file stamped 90,000,000 ms before now, age 90,000,000 > maxAge gives
                    // STALE. A timestamp later than now gives a negative age, which is also STALE.
                    if (maxAge > 0L && (age < 0 || age > maxAge)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for fresh playlists.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; in the reverse order this catch would be unreachable and would not
                // compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new loader that wraps it, replacing the loader field so a
     * CANCEL marks this saving loader. onDestroy leaves that loader alone while the status is
     * SAVING. Success broadcasts PLAYLIST_SAVED with the filename, and an IOException sends an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates both copies of the status: the field that broadcasts read and the SharedPreferences
     * entry that getStatus reads.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes to storage before returning, which is acceptable here because this
                // runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast. The current status name tells receivers which step failed or was
     * cancelled, for example CANCELLED_EXPANDING or ERROR_SAVING. Filename and playlist id are
     * added only when non-null, so receivers must handle either one being missing.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
