/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). A LOAD
 * reads a file into the static currentPlaylist. An EXPAND builds a new playlist from string-array
 * resources, using currentPlaylist's metadata, and replaces it. A SAVE writes currentPlaylist to a
 * file, so EXPAND and SAVE need a playlist loaded or set beforehand. setStatus records progress
 * both in a field and in private SharedPreferences, which the static query methods read from any
 * context. A CANCEL is acted on in onStartCommand on the main thread, through the volatile
 * cancelled, loader and expander fields that the worker checks.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio264886_PlaylistManager extends IntentService {
	public Radio264886_PlaylistManager() {
		super("Radio264886_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			final String ACTION_PREFIX = getActionPrefix();

			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String inputFilename = intent.getStringExtra(getStringExtraPrefix() + "FILENAME");
				// 86400000 ms is 24 hours; a value of 0 or less turns off the age check in
				// loadPlaylist, which createLoadIntent relies on.
				final long maxAgeMilliSecs = intent.getLongExtra(getStringExtraPrefix() + "MAX_AGE_MILLISECS", 86400000L);

				// A missing or empty filename fails at once with ERROR_LOADING, and the error
				// broadcast then carries no FILENAME extra when it is null.
				if (inputFilename == null || "".equals(inputFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inputFilename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(inputFilename, maxAgeMilliSecs);
					// A cancel can arrive from onStartCommand while loadPlaylist runs, so all
					// three signals are checked; any of them turns the result into
					// CANCELLED_LOADING even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Broadcast the fact that we loaded the playlist
							if (playlist != null) {
								final Intent loadedBroadcastIntent = new Intent();
								loadedBroadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
								loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// that call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								loadedBroadcastIntent.putExtra(getStringExtraPrefix() + "FILENAME", inputFilename);
								loadedBroadcastIntent.putExtra(getStringExtraPrefix() + "PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(loadedBroadcastIntent);
							}
						}
						else {
							// loadPlaylist has already set the reason (STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the read was cancelled), so
							// the STATUS extra tells receivers why.
							final Intent notLoadedBroadcastIntent = new Intent();
							notLoadedBroadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
							notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedBroadcastIntent.putExtra(getStringExtraPrefix() + "STATUS", status.name());
							notLoadedBroadcastIntent.putExtra(getStringExtraPrefix() + "FILENAME", inputFilename);
							broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(inputFilename, null);
					}
				}
			}
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// EXPAND works on whatever LOAD or setCurrentPlaylist left in the static field;
				// with none it fails with ERROR_EXPANDING and an error broadcast holding only
				// STATUS.
				final Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String inputPlaylistId = inputPlaylist.id;
					// resource ids of the string arrays holding the tracks' files, titles,
					// descriptions and track types
					final int inputFilesResId = intent.getIntExtra(getStringExtraPrefix() + "FILES_RES_ID", 0);
					// Each id defaults to 0 when absent, and each one is passed to getStringArray
					// below, so all four must name existing string arrays.
					final int inputTitlesResId = intent.getIntExtra(getStringExtraPrefix() + "TITLES_RES_ID", 0);
					final int inputDescriptionsResId = intent.getIntExtra(getStringExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
					final int inputTrackTypesResId = intent.getIntExtra(getStringExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
					final String outputFileName = intent.getStringExtra(getStringExtraPrefix() + "FILENAME");
					// An empty filename forces no save, while a null one still reads the flag and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(outputFileName) ? false : intent.getBooleanExtra(getStringExtraPrefix() + "SAVE_AFTER_EXPANDING", false);

					// A cancel received before expansion starts ends the request here, with only
					// the playlist ID in the error broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
					else if (inputPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);

							if (expander != null) {
								final String[] inputFiles = resources.getStringArray(inputFilesResId);
								final String[] inputTitles = resources.getStringArray(inputTitlesResId);
								final String[] inputDescriptions = resources.getStringArray(inputDescriptionsResId);
								final String[] inputTrackTypes = resources.getStringArray(inputTrackTypesResId);
								final Playlist.PlaylistExpander currentExpander = expander;
								// The expander receives the input playlist's remaining metadata
								// alongside its id and title.
								currentExpander.description = inputPlaylist.description;
								currentExpander.category = inputPlaylist.category;
								currentExpander.author = inputPlaylist.author;
								currentExpander.imageUrl = inputPlaylist.imageUrl;
								currentExpander.ownerClassName = inputPlaylist.ownerClassName;
								// expand runs on this worker thread, and expander.cancel() from
								// onStartCommand or onDestroy can stop it; that is checked next.
								playlist = currentExpander.expand(inputFiles, inputTitles, inputDescriptions, inputTrackTypes).build();
							}
						}
					}
					// A cancelled expansion is reported as CANCELLED_EXPANDING whatever expand
					// returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(inputPlaylist);
						if (playlist != null) {
							// Broadcast the fact that we expanded the playlist
							final Intent loadedBroadcastIntent = new Intent();
							loadedBroadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with LOAD, the expanded playlist becomes currentPlaylist before
							// receivers are told.
							currentPlaylist = playlist;
							loadedBroadcastIntent.putExtra(getStringExtraPrefix() + "PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedBroadcastIntent);
						}
						// Saving comes after the EXPANDED broadcast, so status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, outputFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
				}
			}
			else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist inputPlaylist = currentPlaylist;
				final String outputFilename = intent.getStringExtra(getStringExtraPrefix() + "FILENAME");
				// When currentPlaylist or the filename is null, savePlaylist reports ERROR_SAVING.
				savePlaylist(inputPlaylist, outputFilename);
			}
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			final String ACTION_PREFIX = getActionPrefix();

			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while the worker is still busy with an earlier request; the queued CANCEL
			// then does nothing in onHandleIntent.
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// The flag is never cleared in this instance, so later LOAD and EXPAND requests
				// handled by it report cancellation.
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
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Set in onCreate; every broadcast goes through it, so broadcasts reach only receivers
	 * registered with LocalBroadcastManager in this process.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// tell the loader to cancel if loading (unless saving!)
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// tell the expander to stop if expanding
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when the file was read without cancel or failure and is within
	 * maxAgeMilliSecs; otherwise it returns null and leaves the reason in status. The loader is
	 * stored in the field before reading so onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String inputFilename, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, inputFilename);
				// A cancelled read returns null and leaves status at LOADING; a failed one records
				// ERROR_LOADING.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a start at 1,000,000 ms and a file timestamp of 900,000 give
					// 100,000 ms, which is fresh under the 24-hour default; a timestamp later than
					// the start gives a negative value, which counts as stale.
					long expired = startTime - loader.timestamp;
					if (maxAgeMilliSecs > 0L && (expired < 0L || expired > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Writes through a PlaylistLoader wrapping the playlist and broadcasts PLAYLIST_SAVED with the
	 * filename; bad input or an IOException gives ERROR_SAVING and an error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String inputFilename) {
		if (playlist == null || inputFilename == null || "".equals(inputFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(inputFilename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, inputFilename);
					setStatus(PlaylistStatus.SAVED);
					final Intent savedBroadcastIntent = new Intent();
					savedBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedBroadcastIntent.putExtra(getStringExtraPrefix() + "FILENAME", inputFilename);
					broadcastManager.sendBroadcast(savedBroadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(inputFilename, null);
				}
			}
		}
	}

	/**
	 * Keeps the status in the field for broadcastError and onDestroy, and in private
	 * SharedPreferences for getStatus. commit writes synchronously, so the value is stored before
	 * the next step runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev889414.app1043743.Radio264886.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread touch these while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Intent createLoadIntent(Context context, String filename) {
		/**
		 * Creates an intent with the specified context and playlist file name for loading the playlist.
		 * The playlist will be loaded regardless of the "freshness" of the playlist file.
		 */
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio264886_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Built with the same prefix methods as onHandleIntent, so these keys match the ones it reads.
	 */
	private static final String EXTRA_FILENAME = getStringExtraPrefix() + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = getStringExtraPrefix() + "MAX_AGE_MILLISECS";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	private static String getStringExtraPrefix() {
		return "com.mivorio.dev889414.app1043743.PlaylistManager.extra.";
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev889414.app1043743.Radio264886.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work from any component without a service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean result = status == PlaylistStatus.EXPANDING;
		return result;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored a value; the stored name is turned back into its
	 * enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev889414.app1043743.Radio264886.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * STATUS carries the current status, so callers must call setStatus first.
	 */
	private void broadcastError(String inputFileName, String inputPlaylistId) {
		// when there is an error, put the file name and / or playlist ID into the intent
		// sometimes there might be one or the other, sometimes both, sometimes neither
		final Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra(getStringExtraPrefix() + "STATUS", status.name());
		if (inputFileName != null) {
			errorBroadcastIntent.putExtra(getStringExtraPrefix() + "FILENAME", inputFileName);
		}
		if (inputPlaylistId != null) {
			errorBroadcastIntent.putExtra(getStringExtraPrefix() + "PLAYLIST_ID", inputPlaylistId);
		}
		broadcastManager.sendBroadcast(errorBroadcastIntent);
	}
}
