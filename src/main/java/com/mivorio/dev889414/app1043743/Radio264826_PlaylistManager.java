/*
 * Background service that loads, expands and saves a playlist, one intent at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. A successful load
 * puts its result in the static currentPlaylist. EXPAND and SAVE read that field, and EXPAND
 * replaces it with the expanded playlist, so a load or setCurrentPlaylist must come first. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll progress through readStatus and the is… helpers. CANCEL is acted on in
 * onStartCommand, on the caller's thread, so it can reach a loader or expander that onHandleIntent
 * is still running.
 */
package com.mivorio.dev889414.app1043743;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264826_PlaylistManager extends IntentService
{
    /**
     * Static so the playlist outlives each short-lived service instance. It is written by a
     * successful LOAD or EXPAND and by setCurrentPlaylist, and read by EXPAND, SAVE and
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private static final String PACKAGE_NAME = "com.mivorio.dev889414.app1043743";
    /**
     * Prefix for the action, broadcast and preferences names below; for example, ACTION_LOAD
     * becomes the package name followed by ".Radio264826.PlaylistManager.action.LOAD".
     */
    private static final String INTENT_PACKAGE = PACKAGE_NAME + ".Radio264826.";

    public static final String ACTION_LOAD = INTENT_PACKAGE + "PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = INTENT_PACKAGE + "PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = INTENT_PACKAGE + "PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = INTENT_PACKAGE + "PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = INTENT_PACKAGE + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PACKAGE + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PACKAGE + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = INTENT_PACKAGE + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = INTENT_PACKAGE + "PlaylistManager.broadcast.ERROR";

    /**
     * Extras use a different prefix from the actions, with no Radio264826 segment.
     */
    public static final String EXTRA_PACKAGE = PACKAGE_NAME + ".PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PACKAGE + "FILENAME";
    /**
     * Read as a long. When a LOAD intent lacks it, DEFAULT_MAX_AGE applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + "MAX_AGE_MILLISECS";
    /**
     * The four resource-ID extras name string-array resources read during EXPAND, and each
     * defaults to 0 when missing.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PACKAGE + "STATUS";

    /**
     * The status is persisted under STATUS_VAR in this preferences file so static checks can read
     * it without a service instance.
     */
    private static final String PREFS_NAME = INTENT_PACKAGE + "PlaylistManager";
    private static final String STATUS_VAR = "STATUS";

    private static final long DEFAULT_MAX_AGE = 24 * 3600 * 1000L; // milliseconds in a day
    /**
     * loadPlaylist only enforces a positive age, so 0 turns the staleness check off.
     */
    private static final long NO_MAX_AGE = 0;

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never cleared, so every LOAD or EXPAND this instance handles
     * afterwards also ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio264826_PlaylistManager()
    {
        super("Radio264826_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; the preferences keep the previous value
        // until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio264826_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing NO_MAX_AGE means a saved file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE);

        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * young enough. Otherwise it returns null, with status set to ERROR_LOADING, STALE or
     * NOT_FOUND, or left unchanged on cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try
        {
            // Taken before loading, so the age is measured against the moment loading began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return playlist;

            // With maxAge at one day (86,400,000 ms) and a timestamp 30 hours old, loadedAge is
            // 108,000,000 and the playlist is marked STALE. A timestamp later than now gives a
            // negative age and is also stale.
            long loadedAge = now - loader.timestamp;
            if (maxAge > 0 && (loadedAge < 0 || loadedAge > maxAge))
            {
                // Ignore any statuses returned loading, simply tag as being too old
                setStatus(PlaylistStatus.STALE);
            }
            else
            {
                // Only the fresh path builds the playlist. AudioService hears of it here, before
                // onHandleIntent sends the LOADED broadcast.
                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e)
        {
            // A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell it
            // apart from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reflects the last setStatus of any instance, and UNKNOWN when nothing is stored. The stored
     * text is always written by setStatus from an enum name, which valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_VAR))
        {
            String statusName = prefs.getString(STATUS_VAR, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    public static String getPrefix()
    {
        return INTENT_PACKAGE + "PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio264826_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING before the loader is
     * touched. Success broadcasts PLAYLIST_SAVED with the filename; an IOException broadcasts
     * ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the shared loader field. Because status is SAVING, onDestroy leaves this loader
        // alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent msgIntent = new Intent();
            msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            msgIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(msgIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and commits synchronously, so readStatus elsewhere sees the change before
     * the next step. Callers set the status before broadcastError because that broadcast carries
     * this field.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_VAR, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID)
    {
        Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause only from this status, so it must already be set.
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) msgIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        broadcastManager.sendBroadcast(msgIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus checkStatus = readStatus(contextWrapper);
        return (checkStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus checkStatus = readStatus(contextWrapper);
        return (checkStatus == PlaylistStatus.LOADING || checkStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus checkStatus = readStatus(contextWrapper);
        return (checkStatus == PlaylistStatus.SAVING || checkStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During a save the loader is left untouched; otherwise a pending or running loader is
        // marked cancelled. An active expander is asked to cancel in either case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is written before validation, so pollers see that work has started.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means a one-day limit; createLoadIntent passes 0 to disable it.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation wins over any result: even a loaded playlist is discarded and reported
            // as ERROR with CANCELLED_LOADING. The expander check also catches a cancelled expand
            // from earlier in this instance.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

                return; // Return immediately
            }
            else if (playlist != null)
            {
                // Send the broadcast
                if (playlist != null)
                {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on success, so a failed load keeps the
                    // previous playlist for EXPAND and SAVE.
                    setCurrentPlaylist(playlist);
                    msgIntent.putExtra(EXTRA_FILENAME, filename);
                    msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(msgIntent);
                }
                return;
            }
            else
            {
                Intent msgIntent = new Intent();
                msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
                msgIntent.putExtra(EXTRA_STATUS, status.name());
                msgIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(msgIntent);
                return;
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Works on whatever LOAD or setCurrentPlaylist last left in the static field.
            Playlist skeletonPlaylist = Radio264826_PlaylistManager.currentPlaylist;
            if (skeletonPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;
            }

            String skeletonID = skeletonPlaylist.id;
            Playlist expandedPlaylist = null;
            // Each of the four IDs is later passed to getStringArray, so each must name a
            // string-array resource.
            int fileResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titleResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typeResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename that is not the empty string. A null filename
            // passes this test and is then rejected inside savePlaylist with ERROR_SAVING.
            boolean savePlaylist = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // A cancel request skips expanding; the error broadcast below still follows
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, skeletonPlaylist.id);
                return;
            }
            else if (skeletonPlaylist != null)
            {
                Resources res = getResources();
                if (res != null)
                {
                    // Copies the skeleton's id, title and metadata onto the expander, then expands
                    // it with the four arrays into a new playlist.
                    expander = new Playlist.PlaylistExpander(skeletonPlaylist.id, skeletonPlaylist.title);
                    if (expander != null)
                    {
                        String[] files = res.getStringArray(fileResID);
                        String[] titles = res.getStringArray(titleResID);
                        String[] descriptions = res.getStringArray(descResID);
                        String[] trackTypeNames = res.getStringArray(typeResID);
                        expander.description = skeletonPlaylist.description;
                        expander.category = skeletonPlaylist.category;
                        expander.author = skeletonPlaylist.author;
                        expander.imageUrl = skeletonPlaylist.imageUrl;
                        expander.ownerClassName = skeletonPlaylist.ownerClassName;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeNames).build();
                    }
                }
            }
            // A cancel that arrives while expanding is caught here, because the cancelled check
            // above ran before expanding began.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, skeletonID);

                return;
            }
            else if (expandedPlaylist != null)
            {
                // AudioService is told using the skeleton, before the expanded playlist replaces
                // currentPlaylist.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(skeletonPlaylist);

                // Send the broadcast
                if (expandedPlaylist != null)
                {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expandedPlaylist);
                    msgIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(msgIntent);
                }

                // Runs after the EXPANDED broadcast on the same worker thread, so status moves on
                // to SAVING and then to SAVED or ERROR_SAVING.
                if (savePlaylist) savePlaylist(expandedPlaylist, filename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, skeletonID);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds; a null playlist yields ERROR_SAVING.
            Playlist playlistToSave = Radio264826_PlaylistManager.currentPlaylist;
            String filename;

            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand()
        }
    }

    /**
     * A CANCEL sets the flag, cancels the in-flight loader or expander at once and stops the
     * service. The CANCEL intent still passes to super and is queued, but onHandleIntent does
     * nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Note this method is called for every call to startService(),
        // even if the service is already running with onHandleIntent()
        // on a different thread
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Radio264826_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                // The loader's state is written directly, while the expander is stopped through
                // its own cancel method.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
