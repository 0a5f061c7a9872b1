/*
 * Runs playlist loading, expansion and saving as queued IntentService work. Each outcome is
 * reported through a local broadcast, and a status is saved to shared preferences so other
 * components can poll it through readStatus and the is* helpers. onHandleIntent dispatches on the
 * action: LOAD reads a saved playlist through a PlaylistLoader and checks its age, EXPAND builds a
 * new playlist from four string-array resources with a PlaylistExpander, and SAVE writes the
 * current playlist. The static currentPlaylist carries results between these steps, so EXPAND and
 * SAVE need an earlier successful LOAD or a call to setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand, which marks the live loader and expander as cancelled.
 */
package com.mivorio.dev889414.app1043743;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264819_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev889414.app1043743.Radio264819.PlaylistManager.";
	private static final String ACTION_ = ACTION_PREFIX + "action.";
	private static final String ACTION_LOAD = ACTION_ + "LOAD";
	private static final String ACTION_EXPAND = ACTION_ + "EXPAND";
	private static final String ACTION_SAVE = ACTION_ + "SAVE";
	private static final String ACTION_CANCEL = ACTION_ + "CANCEL";
	private static final String BROADCAST_ 	= ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_ + "ERROR";
	/**
	 * Extras use a prefix without the Radio264819 segment, so it differs from the action and
	 * broadcast prefix; senders and receivers must build keys from these constants.
	 */
	private static final String EXTRA_ = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_ + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_ + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_ + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_ + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_ + "STATUS";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing here resets it, so every later LOAD on this instance is reported as cancelled, and
	 * so is every later EXPAND once a current playlist exists.
	 */
	private volatile boolean cancelled;
	private static final String STATUS_PREF = "STATUS";
	/**
	 * Static, so it is shared with the static accessors and outlives any single service instance.
	 * It is replaced only on a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Broadcasts copy status.name(), so setStatus must run before broadcastError or a NOT_LOADED
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Radio264819_PlaylistManager() {
		super("Radio264819_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the age check in loadPlaylist, unlike the one-day default used
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Radio264819_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is skipped while SAVING because savePlaylist puts its saver into the same
		// field. Otherwise only a pending or running loader or expander is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (!playlistLoader.isPending() && !playlistLoader.isRunning()) {
				// not in progress, nothing to cancel
			} else {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (!playlistExpander.isPending() && !playlistExpander.isRunning()) {
				// not expanding so nothing to cancel
			} else {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// default maximum age is one day
			final long maxAgeInMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
			Playlist playlist = null;
			// A null file name is left out of the error broadcast by broadcastError, while an
			// empty one is sent as is.
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			} else {
				playlist = loadPlaylist(fileName, maxAgeInMillisecs);
				// Cancellation takes precedence over the load result, so a playlist read just
				// before a cancel is dropped and currentPlaylist is left unchanged.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					if (playlist == null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(localIntent);
					} else if (playlist != null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is only replaced here, after a successful load; failed
						// or stale loads keep the previous one.
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME, fileName);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			Playlist expandedPlaylist = null;
			// A missing extra gives id 0, which is not a valid resource id, so callers must supply
			// all four array ids.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// "".equals(null) is false, so a null file name with the flag set still gives true;
			// savePlaylist then reports ERROR_SAVING for it.
			final boolean saveAfter = !"".equals(fileName)
					&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
			// Checked before any resources are read, so a cancel sent earlier stops the expansion
			// before it builds anything.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				final Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(playlist.id,
							playlist.title);
					if (playlistExpander != null) {
						final String[] files = resources
								.getStringArray(filesResId);
						final String[] titles = resources
								.getStringArray(titlesResId);
						final String[] descriptions = resources
								.getStringArray(descriptionsResId);
						final String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						// Metadata is copied from the source playlist so that the built playlist
						// keeps the same author, album, description, image and owner.
						playlistExpander.author = playlist.author;
						playlistExpander.album = playlist.album;
						playlistExpander.description = playlist.description;
						playlistExpander.imageUrl = playlist.imageUrl;
						playlistExpander.ownerClassName = playlist.ownerClassName;
						expandedPlaylist = playlistExpander.expand(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}
			// Cancellation is tested first, so a cancelled expander reports CANCELLED_EXPANDING
			// even if build returned a playlist. A null Resources leaves expandedPlaylist null and
			// gives ERROR_EXPANDING.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the pre-expansion playlist object, and it gets it before
				// currentPlaylist is replaced below.
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					final Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing currentPlaylist here means a later SAVE writes the expanded
					// playlist.
					currentPlaylist = expandedPlaylist;
					localIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(localIntent);
				}
				// The save runs after the EXPANDED broadcast, so receivers see that first and then
				// a SAVED or ERROR broadcast, and the final status becomes SAVED or ERROR_SAVING.
				if (saveAfter) {
					savePlaylist(expandedPlaylist, fileName);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an error.
			savePlaylist(currentPlaylist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, ahead of the
		// intents still queued, so a cancel can reach the load or expansion that is in progress.
		// The intent is still passed to super, where onHandleIntent treats it as a no-op.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Rejects a null playlist or a null or empty file name with ERROR_SAVING. Otherwise it puts a
	 * saver wrapping the playlist into playlistLoader, so onStartCommand can reach it, and maps an
	 * IOException to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(localIntent);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Sends the current status, adding the file name and playlist id only when they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			localIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Returns null whenever the playlist is not usable, setting a status for each case.
	 * FileNotFoundException gives NOT_FOUND, other IO errors and loader failures give
	 * ERROR_LOADING, and an out-of-range age gives STALE. Example: with a maximum of 86400000 ms
	 * and a timestamp 90000000 ms before the start, the age is over the limit and the result is
	 * STALE; a timestamp later than the start gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeInMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				final long saved = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// A cancelled load returns null without changing the status.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					playlist = null;
				} else {
					final long age = saved - playlistLoader.timestamp;
					// a positive maximum age rejects playlists that are too old or from the future
					if (maxAgeInMillisecs > 0
							&& (age < 0 || age > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent checks for cancellation, so
						// it can receive a playlist that is then dropped as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * Updates the field and persists the name with commit(), which writes synchronously, so a
	 * readStatus call made after this returns sees the new value. The preferences file name must
	 * match the one in readStatus.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences ("com.mivorio.dev889414.app1043743.Radio264819.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(final android.content.ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences ("com.mivorio.dev889414.app1043743.Radio264819.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(final android.content.ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both return true during
	 * an expansion.
	 */
	static boolean isLoading(final android.content.ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final android.content.ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
