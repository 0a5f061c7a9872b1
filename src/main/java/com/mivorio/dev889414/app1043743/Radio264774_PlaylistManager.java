/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a
 * volatile field and in a private SharedPreferences file, so the static helpers such as readStatus
 * and isLoadingOrExpanding can check progress from any ContextWrapper. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so those actions
 * need a prior LOAD or setCurrentPlaylist. A cancel request is handled in onStartCommand on the
 * main thread, which marks the active loader or expander cancelled while the worker thread is
 * still busy.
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

public class Radio264774_PlaylistManager extends IntentService {
    /**
     * The trailing dot lets action and broadcast names be built by plain concatenation.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev889414.app1043743.Radio264774.PlaylistManager.";

    /**
     * Drops the final '.' of the prefix, so the preferences file is named
     * "com.mivorio.dev889414.app1043743.Radio264774.PlaylistManager".
     */
    private static final String PREF_FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";

    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys are not built from ACTION_PREFIX, so receivers must use these constants rather
     * than deriving the keys.
     */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev889414.app1043743.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by ACTION_CANCEL; nothing in this class clears it, so it stays set for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written to preferences; broadcastError and the NOT_LOADED broadcast
     * send its name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives each service instance, which stops once its intent queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    public Radio264774_PlaylistManager() {
        super("Radio264774_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,null,context,
                Radio264774_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        // A max age of 0 accepts a file of any age, whereas onHandleIntent defaults to 24 hours
        // when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or throws. If the
     * loader is cancelled, the status is left at LOADING; if it fails without an exception, the
     * status becomes ERROR_LOADING. The loader
     * is kept in a field so that onStartCommand can cancel it from the main thread.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The assignment stores the loader in the field before load runs, so a cancel from
        // onStartCommand can reach it mid-load.
        if ((loader = new Playlist.PlaylistLoader()) != null) {
            try {
                // The time is taken before loading, so age runs from the start of the load: with
                // timestamp 1,000 and now 5,000 the age is 4,000, which a max age of 3,000 marks
                // STALE; a timestamp later than now gives a negative age, which is rejected
                // whenever the max age is positive.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long age = (now - loader.timestamp);
                        // A max age of zero or less accepts a file of any age
                        if ((maxAgeMillis <= 0L) ||
                                ((age >= 0L) && (age <= maxAgeMillis))) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is notified here, before onHandleIntent sends the
                            // LOADED broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREF_FILE_NAME,MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and goes straight to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( (playlist != null) && (filename != null) && (!filename.equals("")) ) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced, and onDestroy leaves it running while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME,filename);
                broadcaster.sendBroadcast(intent);
                // Returning here skips the ERROR_SAVING path below, which is also reached when
                // save throws an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    private void setStatus (PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREF_FILE_NAME,MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS,status.name());
                // commit writes synchronously on the calling thread, so a readStatus call made
                // after this returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before this call tells receivers why the request ended, for example
        // CANCELLED_LOADING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent and its helpers send every broadcast through this instance, so it has to
        // exist before the first intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may still be busy; a cancel queued for
        // onHandleIntent would only arrive after the current work, so it takes effect here
        // instead.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a save in progress can finish when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,1000L*60*60*24);
                if ((filename != null) && (!filename.equals(""))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // although loadPlaylist left the status at LOADING; the expander field lasts
                    // across intents of one instance, so a cancelled earlier expand also makes
                    // this branch fire.
                    if ( (cancelled) ||
                            ( ( (loader != null) && loader.isCancelled() ) ||
                                    ( (expander != null) && expander.isCancelled() ) ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent outIntent = new Intent();
                                outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                outIntent.putExtra(EXTRA_FILENAME, filename);
                                outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(outIntent);
                            }
                        } else {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            outIntent.putExtra(EXTRA_STATUS,status.name());
                            outIntent.putExtra(EXTRA_FILENAME,filename);
                            broadcaster.sendBroadcast(outIntent);
                        }
                    }
                } else {
                    // Reached for a null or empty filename; nothing is loaded.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on currentPlaylist; with none set, the outer else gives
                // ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist source = currentPlaylist;
                Playlist playlist = null;
                if (source != null) {
                    String playlistId = source.id;
                    // Each missing resource id extra defaults to 0, which is not a valid resource
                    // id, so callers supply all four.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here: a null filename with the flag
                    // true still calls savePlaylist, which rejects it and ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename))
                                    && (intent.getBooleanExtra(
                                            EXTRA_SAVE_AFTER_EXPANDING,false));

                    // A cancel that arrived before expansion began returns early, and no expander
                    // is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            if ((expander =
                                    new Playlist.PlaylistExpander(
                                            source.id,
                                            source.title)) != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata comes from the source playlist; the four parallel
                                // resource arrays supply the expanded tracks.
                                expander.author = source.author;
                                expander.description = source.description;
                                expander.annotation = source.annotation;
                                expander.imageUrl = source.imageUrl;
                                expander.ownerClassName = source.ownerClassName;
                                playlist =
                                        expander.expand(
                                                files,
                                                titles,
                                                descriptions,
                                                trackTypes).build();
                            }
                        }
                    }

                    // The expander's cancel flag is checked before the result, so a cancelled
                    // expansion is never broadcast as EXPANDED.
                    if ( (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist; currentPlaylist is replaced
                        // by the expanded one just below.
                        AudioService.onPlaylistExpanded(source);

                        if (playlist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(outIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist,filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds, so with none loaded the result is
                // ERROR_SAVING; savePlaylist sets SAVING again itself.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //CANCEL is handled by onStartCommand()
            }

        }
    }
}
