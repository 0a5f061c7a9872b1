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

/**
 * IntentService runs each queued intent one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread. The status is also written to SharedPreferences so that other
 * components can read it through readStatus.
 */
public class Radio264827_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read this on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only in onStartCommand and never reset here, so once set it holds for every remaining
     * intent of this instance.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sends the status broadcasts of this service to local receivers.
     * */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives the service instance. EXPAND and SAVE work on whatever was
     * stored here last.
     */
    private static Playlist currentPlaylist;

    private static final String PREFIX = "com.mivorio.dev889414.app1043743.Radio264827.PlaylistManager.";

    /** Name of the SharedPreferences file that holds the playlist status. */
    private static final String PREFS_NAME = "com.mivorio.dev889414.app1043743.Radio264827.PlaylistManager";

    /** SharedPreferences key for the playlist status. */
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** Extras use a prefix without the "Radio264827" part. */
    private static final String EXTRA_PREFIX = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio264827_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check. The 24-hour default in onHandleIntent applies
        // only when this extra is missing.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Creates a new instance of Radio264827_PlaylistManager.
     * */
    public Radio264827_PlaylistManager() {
        super("Radio264827_PlaylistManager");
    }

    /**
     * @param filename The playlist file name.
     * @param maxPlaylistAgeInMillis The maximum age of the saved playlist, 0 or less for no limit.
     * @return The loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeInMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if(loader != null) {

            try {

                final long startTimeInMillis = System.currentTimeMillis();

                loader.load(Radio264827_PlaylistManager.this, filename);

                // If the read was cancelled, this returns null and leaves the status as the caller
                // set it (LOADING). A failed read records ERROR_LOADING.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // The age is measured from before the read started. For example, a start of
                    // 10,000 and savedAt of 4,000 give 6,000. A negative age means the file is
                    // dated after the start.
                    final long playlistAgeInMillis = startTimeInMillis - loader.timestamp;

                    if(maxPlaylistAgeInMillis > 0 &&
                            (playlistAgeInMillis < 0 || playlistAgeInMillis > maxPlaylistAgeInMillis)) {
                        // the playlist is too old or dated in the future (a max age of 0 means no age restriction)
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.getPlaylist(Radio264827_PlaylistManager.this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the playlist before onHandleIntent stores it in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (final FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioexcep) {
                ioexcep.printStackTrace();
                // problem loading playlist
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Reads the last stored status of the playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant, for example after a constant is renamed.
            localStatus = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return localStatus;
    }

   /**
    * @return The prefix of the action and broadcast names of this service.
    * */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Sets the playlist held in memory by the playlist manager.
     *
     * @param playlist The playlist to set as the current one
     * */
    static void setCurrentPlaylist(final Playlist playlist) {
        Radio264827_PlaylistManager.currentPlaylist = playlist;
    }

    /*
     * Saves the given playlist to the file defined by the given file name.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and the
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set before the loader is replaced. onDestroy leaves the loader running while the
            // status is SAVING, so the write can finish.
            setStatus(PlaylistStatus.SAVING);

            // now we create a loader to save the file
            loader = new Playlist.PlaylistLoader(playlist);

            if(loader == null) {
                // problem creating loader
                return;
            }

            try {

                loader.save(Radio264827_PlaylistManager.this, filename);

                setStatus(PlaylistStatus.SAVED);

                // We notify any listening broadcast receivers
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Returning here keeps a successful save from falling through to the error path.
                return;

            } catch (final IOException ioexcep) {
                ioexcep.printStackTrace();
            }
        }

        // problem saving playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached both for rejected input and after an IOException from writeFile.
        broadcastError(filename, null);

    }

    /**
     * Wrapper method to set the readable status of the PlaylistManager.
     *
     * @param newStatus
     */
    private void setStatus(final PlaylistStatus newStatus) {

        // commit writes synchronously, so once this returns, readStatus from any component sees
        // the new value.
        status = newStatus;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_KEY_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error together with the current status.
     *
     * @param filename
     * @param playlistId
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The extra carries whatever status was set last, so callers must call setStatus before
        // calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist held in memory by the playlist manager.
     * */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This method provides a getter for external classes to know for sure that a playlist is being expanded.
     *
     * @param contextWrapper A ContextWrapper object from which to obtain the current playlist manager status.
     *
     * @return true if the playlist manager is expanding a playlist.
     * */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // This reads the persisted value, not the field, so it reflects the last status written by
        // any instance.
        final PlaylistStatus localStatus = readStatus(contextWrapper);

        return                  localStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * This method provides a getter for external classes to know for sure that a playlist is being loaded.
     *
     * @param contextWrapper A ContextWrapper object from which to obtain the current playlist manager status.
     *
     * @return true if the playlist manager is loading or expanding a playlist.
     * */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus localStatus = readStatus(contextWrapper);

        // EXPANDING counts as loading too.
        return                  localStatus == PlaylistStatus.LOADING ||
                                localStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * This method provides a getter for external classes to know for sure that a playlist is being saved.
     *
     * @param contextWrapper A ContextWrapper object from which to obtain the current playlist manager status.
     *
     * @return true if the playlist manager is saving or expanding a playlist.
     * */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus localStatus = readStatus(contextWrapper);

        // EXPANDING counts as saving too.
        return                  localStatus == PlaylistStatus.SAVING ||
                                localStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // initializing the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the file is not left half written by this path.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if(loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The default of 86,400,000 ms (24 hours) applies only when the extra is absent.
                final long maxPlaylistAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // An empty or missing filename fails before any FileHandler is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeInMillis);

                // Cancellation is checked after loading, so a cancel reports CANCELLED_LOADING
                // even when the file was read.
                if(!cancelled) {
                    if (loader != null && loader.isCancelled()) {
                    /*
                     * It looks like the loader has been cancelled. Fail
                     * gracefully and notify.
                     */
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // expander is left from the last EXPAND handled by this instance, if any.
                    if (expander != null && expander.isCancelled()) {
                    /*
                     * It looks like the expander has been cancelled. Fail
                     * gracefully and notify.
                     */
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (loadedPlaylist != null) {

                        if(loadedPlaylist != null) {
                            // We notify any listening broadcast receivers
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // reference the playlist
                            currentPlaylist = loadedPlaylist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        return;
                    }

                    /*
                     * No playlist was loaded from this file, so notify
                     * with the current status.
                     */
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND, ERROR_LOADING or LOADING, as left by
                    // loadPlaylist.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    /*
                     * The service has been cancelled, so fail
				     * gracefully.
				     */
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // the playlist in memory is the one to expand
                final Playlist listToExpand = currentPlaylist;

                if (listToExpand == null) {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // This keeps the source id for error broadcasts. It is replaced with the expanded
                // list's id only on success.
                String playlistId = listToExpand.id;

                // All four resource ids must be supplied. 0 is never a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String destFile = intent.getStringExtra(EXTRA_FILENAME);
                // A null destFile passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveExpanded = !"".equals(destFile)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedList = null;

                // The flag is checked only once, before expanding. Later cancels are seen through
                // expander.isCancelled below.
                if (cancelled) {
                /*
                 * The service has been cancelled. Notify and leave the
                 * expanded playlist empty.
                 */
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, listToExpand.id);
                    return;
                } else if (listToExpand != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(listToExpand.id, listToExpand.title);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesId);
                            final String[] titles = resources.getStringArray(titlesId);
                            final String[] descriptions = resources.getStringArray(descriptionsId);
                            final String[] trackTypes = resources.getStringArray(trackTypesId);

                            // The header metadata is copied from the source list. Only the tracks
                            // come from the resource arrays.
                            expander.description = listToExpand.description;
                            expander.author = listToExpand.author;
                            expander.imageUrl = listToExpand.imageUrl;
                            expander.copyright = listToExpand.copyright;
                            expander.ownerClassName = listToExpand.ownerClassName;

                            expandedList = expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    // the expander has been cancelled, fail gracefully and notify
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedList != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the list as it was before expansion, before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(listToExpand);

                    if(expandedList != null) {
                        // We notify any listening broadcast receivers
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // reference the expanded playlist
                        currentPlaylist = expandedList;

                        playlistId = expandedList.id;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveExpanded) {
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(expandedList, destFile);
                    }

                } else {
                    /*
                     * The playlist could not be expanded.
					 */
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, before the queued intents are processed.
     * */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs as soon as the intent is delivered, while earlier intents are
            // still queued or running, so the cancel reaches work already in progress.
            if (ACTION_CANCEL.equals(action)) {

                this.cancelled = true;

                // cancel loading too for good measure
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // and finish the service
                stopSelf();

            }
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
