package com.mivorio.dev889414.app1043743;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// IntentService that loads, expands and saves playlists on a worker thread.
// Progress is reported through local broadcasts, and the current status is
// also stored in shared preferences so other components can query it.

public class Radio264954_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the last loaded or expanded playlist outlives this service instance. The EXPAND
	 * and SAVE actions work on it.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Returns the prefix used by this service's actions and broadcasts.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev889414.app1043743.Radio264954.PlaylistManager.";
	}

	/**
	 * This creates an intent for calls to this service, which will have to be created in a context
	 * other than this service's.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {

		// Make intent with the desired action
		Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264954.PlaylistManager.action.LOAD", null, packageContext,
				Radio264954_PlaylistManager.class);

		// Add the filename, if any
		intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);

		// A maximum age of zero accepts a playlist of any age
		intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		// Return the intent we created
		return intent;

	}

	/**
	 * This loads a playlist from a local file.
	 */
	private Playlist loadPlaylist(final String filename, final long maxLoadTimeMilliseconds) {

		Playlist playlist = null;

		// Load the playlist
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);

				// We only want the playlist if we were not cancelled.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Still null here. A failure is stored as ERROR_LOADING, and a cancel is left to the caller.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Age of the stored playlist at load start. Example: with a maximum of 86400000
				// ms, a timestamp ten hours before start gives 36000000, which is accepted. A
				// timestamp after start gives a negative age, which counts as stale. A maximum of
				// zero or less skips the check.
				long timeElapsed = start - loader.timestamp;
				if ( (maxLoadTimeMilliseconds > 0) && ((timeElapsed < 0) || (timeElapsed > maxLoadTimeMilliseconds)) ) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// FRESH is set only after the playlist is built, and before AudioService is told.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;

	}

	/**
	 * This is used to set and store the managers current status.
	 */
	private void setStatus(final PlaylistStatus status) {

		// Set first because broadcasts read status.name() right after this call.
		this.status = status;

		// Get access to the manager's preferences and store the status
		SharedPreferences managerPrefs = getSharedPreferences("com.mivorio.dev889414.app1043743.Radio264954.PlaylistManager",
				MODE_PRIVATE);
		// The file name must match the one read in getStatus. commit()
		// writes synchronously, so readers see the new status at once.
		if (managerPrefs != null) {
			SharedPreferences.Editor prefsEditor = managerPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}

	}

	/**
	 * This gets whatever status the playlist manager had, or else returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences managerPrefs = context.getSharedPreferences("com.mivorio.dev889414.app1043743.Radio264954.PlaylistManager",
				MODE_PRIVATE);
		if (managerPrefs != null) {
			if (managerPrefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for a name that is no PlaylistStatus
				// constant, so renaming a constant breaks stored values.
				status = PlaylistStatus.valueOf(managerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;

	}

	/**
	 * Whether the stored status shows the playlist being expanded.
	 */
	static boolean isExpanding(final ContextWrapper context) {

		return getStatus(context) == PlaylistStatus.EXPANDING;

	}

	/**
	 * Whether the stored status shows the playlist being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

	}

	/**
	 * Whether the stored status shows the playlist being saved or expanded.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);

	}

	/**
	 * This gets the most recently loaded/expanded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio264954_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * A Service needs a public no-argument constructor. The name labels the worker thread.
	 */
	public Radio264954_PlaylistManager() {
		super("Radio264954_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent reaches onHandleIntent, which broadcasts through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel an operation if one is in progress.
		if ( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			// Skipped while SAVING, since savePlaylist reuses the loader field and a save is left
			// to finish.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ( (expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev889414.app1043743.Radio264954.PlaylistManager.action.LOAD".equals(action)) {

				// Load the playlist from the filename provided and broadcast an intent
				// indicating its loading status.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age is 86400000 ms (24 × 60 × 60 × 1000, one
				// day). createLoadIntent always sends 0 instead.
				long maximumAgeMilliseconds = intent.getLongExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null or empty filename fails before any file access.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maximumAgeMilliseconds);
				// A CANCEL can arrive from the main thread at any point during loading, so
				// cancellation is checked first and outranks the result.
				if ( cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, (String)null);
					return;
				}
				// status holds what loadPlaylist left, such as STALE or NOT_FOUND, so receivers
				// learn why.
				if (playlist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev889414.app1043743.Radio264954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev889414.app1043743.Radio264954.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers calling getLoadedPlaylist get
						// this playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}

			} else if ("com.mivorio.dev889414.app1043743.Radio264954.PlaylistManager.action.EXPAND".equals(action)) {

				// Expand the playlist that was previously loaded.  The IDs of the arrays of files/titles/descriptions used for
				// the expansion should be passed via intent parameters.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// This local shadows the static field, so the expanded result is later written
				// through the qualified name.
				final Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist != null) {

					// Kept so the error broadcasts below can name the playlist.
					final String loadedPlaylistId = loadedPlaylist.id;

					// All four resource IDs are required. Their default of 0 is no valid resource,
					// and getStringArray throws Resources.NotFoundException for it.
					final int filesResID = intent.getIntExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfter =
							!"".equals(filename) &&
							intent.getBooleanExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								expander.description = loadedPlaylist.description;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.author = loadedPlaylist.author;
								expander.category = loadedPlaylist.category;
								expander.ownerClassName = loadedPlaylist.ownerClassName;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even if a playlist was built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, loadedPlaylistId);
						return;
					}

					if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist as it was before expansion. The expanded
						// one replaces the static field below.
						AudioService.onPlaylistExpanded(loadedPlaylist);

						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev889414.app1043743.Radio264954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio264954_PlaylistManager.loadedPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// This comes after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, loadedPlaylistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
				}

			} else if ("com.mivorio.dev889414.app1043743.Radio264954.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME");
				// Saves the static playlist. If nothing was loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);

			} else if ("com.mivorio.dev889414.app1043743.Radio264954.PlaylistManager.action.CANCEL".equals(action)) {

				// Cancelling is handled in onStartCommand

			}
		}
	}

	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread as the intent arrives, while onHandleIntent takes
			// queued intents one at a time on the worker thread. Cancelling here therefore reaches
			// an operation already in progress.
			if ("com.mivorio.dev889414.app1043743.Radio264954.PlaylistManager.action.CANCEL".equals(action)) {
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
		// The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This saves the playlist to a local file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Any failed check or IOException falls through to ERROR_SAVING below.
		if ( (playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, which onDestroy leaves alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev889414.app1043743.Radio264954.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Skips the error report below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null);
	}

	/**
	 * This broadcasts an error.
	 */
	private void broadcastError(String filename, String loadedPlaylistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev889414.app1043743.Radio264954.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers set it before calling. The filename and ID are
		// added only when non-null.
		broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
		}
		if (loadedPlaylistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


}
