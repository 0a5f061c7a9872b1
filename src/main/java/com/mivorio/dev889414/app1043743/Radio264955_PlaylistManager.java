/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once on the main thread in onStartCommand. The static
 * currentPlaylist carries data between requests: a load stores its result there, an expand reads
 * it and replaces it with the expanded playlist, and a save writes it to a file. After each step
 * the status is written to private shared preferences, so other components can poll it through
 * getStatus and the is... helpers. Outcomes are also announced as local broadcasts carrying the
 * filename, playlist id or status name.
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

/**
 * PlaylistManager loads playlists from storage, expands them and saves them.
 * Supports being cancelled.
 * The {@link #currentPlaylist} stores the latest loaded or expanded playlist.
 */
public class Radio264955_PlaylistManager extends IntentService {
	/**
	 * Public so receivers can match on it; each request action and each broadcast action below is
	 * this prefix plus a suffix.
	 */
	public static final String  ACTION_PREFIX = "com.mivorio.dev889414.app1043743.Radio264955.PlaylistManager.";
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These go out only through LocalBroadcastManager, so a receiver must register with the same
	 * manager in the same process to see them.
	 */
	static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extras use a different prefix from the actions, so receivers must read them through these
	 * constants rather than rebuilding the keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX						= "com.mivorio.dev889414.app1043743.PlaylistManager.";
	private static final String EXTRA_FILENAME						= EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID					= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID					= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID			= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public  static final String EXTRA_PLAYLIST_ID					= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Name of the private preferences file that holds the latest status under STATUS_KEY;
	 * getStatus reads it from any context, even when no service instance exists.
	 */
	private static final String STATUS_FILENAME = "com.mivorio.dev889414.app1043743.Radio264955.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives a single service instance and is shared with static callers; load and
	 * expand replace it, and save reads it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, which is why it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast copy
	 * its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The running loader and expander are kept in fields so that onStartCommand and onDestroy, on
	 * the main thread, can mark them cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio264955_PlaylistManager() {
		super("Radio264955_PlaylistManager");
	}

	/**
	 * Reads the currently stored playlist status from the shared preferences.
	 *
	 * @param context The context that wants to load the status
	 * @return The status of the last load/expand/save.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Falls back to UNKNOWN when the preferences or the key are missing; valueOf throws
		// IllegalArgumentException if the stored text is not an enum constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusStore = context.getSharedPreferences(STATUS_FILENAME, MODE_PRIVATE);
		if ((statusStore != null) && statusStore.contains(STATUS_KEY)) {
			String storedStatus = statusStore.getString(STATUS_KEY, status.name());
			status = PlaylistStatus.valueOf(storedStatus);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Set the current playlist that should be managed by this manager.
	 *
	 * @param playlist The playlist to set.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Stores the given playlist to the given file, if the playlist is not null.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		// Only a non-null playlist and a non-empty filename get written; a null playlist, a null
		// or empty filename, or an IOException all end in ERROR_SAVING plus an error broadcast
		// that carries the filename.
		boolean saved = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader also does the writing; keeping it in the field means onDestroy sees it,
			// though it skips cancelling while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError copies the status field, so setStatus must run first for the
			// broadcast to report ERROR_SAVING.
			broadcastError(filename, null);
		}
	}

	/**
	 * Stores the most recent result of an operation to the shared preferences.
	 *
	 * @param aStatus the status to store
	 */
	private void setStatus(final PlaylistStatus aStatus) {
		// The field is updated before the write, and commit writes synchronously, so a getStatus
		// call made after this returns reads the new value.
		status = aStatus;
		SharedPreferences statusStore = getSharedPreferences(STATUS_FILENAME, MODE_PRIVATE);
		if (statusStore != null) {
			SharedPreferences.Editor preferences = statusStore.edit();
			if (preferences != null) {
				preferences.putString(STATUS_KEY, aStatus.name());
				preferences.commit();
			}
		}
	}

	/**
	 * The status name is always added; filename and playlist id are added only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, not the field, so any context can query them; a value
	 * lasts only until the next setStatus.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates an intent that will load a file from storage.
	 */
	static Intent createLoadIntent(Context anyContext, final String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist; a load intent without this
		// extra falls back to 86400000 ms (24 hours) in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, anyContext, Radio264955_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist file specified, unless it is older than the given
	 * maximum age (a maximum age of 0 or less disables the check).
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		// Returns null on failure, staleness, cancellation or a missing file, and leaves the
		// reason in the status. Example: with a max age of 3600000 and a file timestamp two hours
		// old, dataAge is 7200000, which exceeds the limit, so the status becomes STALE. A
		// timestamp in the future gives a negative age and is STALE as well.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {

			PlaylistStatus status;
			try {
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				final long dateTimeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// On failure the status becomes ERROR_LOADING and null is returned; on
				// cancellation the status stays LOADING, and onHandleIntent turns it into
				// CANCELLED_LOADING.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long lastModified = loader.timestamp;
					final long dataAge = dateTimeNow - lastModified;
					if ((maxAgeMilliSecs > 0) && ((dataAge < 0) || (dataAge > maxAgeMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores currentPlaylist and sends
					// the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException fileNotFoundStaleException) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioException) {
				ioException.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		/**
		 * Create a local broadcast manager to send local broadcasts.
		 */
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is running or pending is marked cancelled unless a save is in progress,
		// and the expander is cancelled in the same way.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel takes effect at once rather than waiting in the queue. The intent is still
		// passed to super, so it is also queued and later reaches the empty CANCEL branch in
		// onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles load, expand and save requests.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			// Possible outcomes: cancelled gives CANCELLED_LOADING and an error broadcast; a
			// playlist becomes currentPlaylist and PLAYLIST_LOADED is sent with its filename and
			// id; null gives PLAYLIST_NOT_LOADED with the status loadPlaylist left; an empty
			// filename gives ERROR_LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);

					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent status = new Intent();
							status.setAction(ACTION_PLAYLIST_LOAD);
							status.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							status.putExtra(EXTRA_FILENAME, filename);
							status.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(status);
						}
					} else {
						Intent status = new Intent();
						status.setAction(ACTION_PLAYLIST_NOT_LOADED);
						status.addCategory(Intent.CATEGORY_DEFAULT);

						// The local Intent is named status and hides the field, so the field is
						// reached through this.
						status.putExtra(EXTRA_STATUS, this.status.name());
						status.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(status);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// The expand branch works on whatever currentPlaylist holds when the request runs,
				// and the four string-array resource IDs come from extras that default to 0.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist sourcePlaylist = currentPlaylist;
				playlist = sourcePlaylist;
				String filename = null;
				String playlistId = null;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypeResId;
				boolean saveAfterExpanding = false;
				if (playlist != null) {
					playlistId = playlist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and the later savePlaylist then rejects it
					// with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that arrived before expansion starts ends the request here, with no
					// expander created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypeResId);
								// The expander copies folder, expand mode, description, track type
								// and owner from the source, then builds a new Playlist from the
								// four arrays.
								expander.path = playlist.folder;
								expander.expandMode = playlist.expandMode;

								expander.description = playlist.description;
								expander.trackType = playlist.trackType;
								expander.ownerClassName = playlist.ownerClassName;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, before currentPlaylist is
						// replaced with the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							Intent status = new Intent();
							status.setAction(ACTION_PLAYLIST_EXPAND);
							status.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							status.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(status);
						}
						if (saveAfterExpanding) {
							// The save runs after the expanded broadcast and overwrites the
							// EXPANDED status with SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again if its arguments are valid, or ERROR_SAVING if
				// they are not.
				setStatus(PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
}
