/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a field and
 * in private shared preferences, which lets other components read progress through the static
 * getStatus helpers even when the service is not running. The static currentPlaylist is the shared
 * state: a successful load or expansion replaces it, and EXPAND and SAVE work on it, so a load or
 * setCurrentPlaylist must come first. CANCEL is handled in onStartCommand on the main thread,
 * which sets the volatile flags that the worker checks after each step.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264756_PlaylistManager extends IntentService {

	/**
	 * The max age extra is ONE_DAY_MILLISECS * 0 = 0, and loadPlaylist skips the age check when
	 * maxAge is 0 or less, so a file saved at any time is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264756.PlaylistManager.action.LOAD");
		intent.setClass(context, Radio264756_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", ONE_DAY_MILLISECS * 0L);
		return intent;
	}

	public Radio264756_PlaylistManager() {
		super("Radio264756_PlaylistManager");
	}

	/**
	 * Action and broadcast strings are this prefix plus a suffix such as "action.LOAD", so a
	 * change here changes both what onHandleIntent matches and what receivers must register for;
	 * extra keys do not use it.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev889414.app1043743.Radio264756.PlaylistManager.";
	}

	// The status is persisted in shared preferences so that it can be read from other components
	private static final String PERS_PREFIX = "com.mivorio.dev889414.app1043743.Radio264756.PlaylistManager";
	/**
	 * The value stored under this key must be a PlaylistStatus name, because getStatus parses it
	 * with valueOf.
	 */
	private static final String PERS_STATUS = "STATUS";
	private LocalBroadcastManager broadcastManager;
	private static final long ONE_DAY_MILLISECS = 86400000L;
	private volatile boolean cancelled;
	/**
	 * This holds the last status given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast take their STATUS extra from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These are volatile because the worker thread assigns them and onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader storage;
	/**
	 * This is static, so the playlist outlives a single service instance and is shared with
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns the playlist only when the read completes and passes the age check, and null
	 * otherwise. For example, with maxAge 3,600,000 and a timestamp two hours old, age is
	 * 7,200,000 > maxAge, so the result is STALE; a timestamp in the future gives a negative age
	 * and is STALE as well.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		storage = new PlaylistLoader();
		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancelled or failed read returns null. A failed read sets ERROR_LOADING, and a
				// cancelled read leaves the status for the caller to set.
				if (!(storage.isCancelled() || storage.hasFailed())) {
					long age = now - storage.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for cancellation
						// and sends its broadcast.
						AudioService.onPlaylistLoaded(p);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PERS_PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PERS_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PERS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio264756_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING; success sends
	 * PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist savePlaylist, String filename) {
		boolean saveOk = false;
		if (savePlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistLoader(savePlaylist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					// This is set only after save returns without throwing, so an IOException
					// falls through to the error broadcast below.
					saveOk = true;
					setStatus(PlaylistStatus.SAVED);
					Intent localIntent = new Intent();
					localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
					localIntent.addCategory("android.intent.category.DEFAULT");
					localIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(localIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saveOk) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, and every caller sets the status before it broadcasts, so a
	 * receiver that calls getStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PERS_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PERS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers call setStatus first; filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(getPrefix() + "broadcast.ERROR");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			localIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			localIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel work that is still in progress, unless a save is running
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			// The loader is cancelled by setting its state directly, while the expander below is
			// cancelled whatever the status.
			storage.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents over one by one, so loads, expansions and saves never
		// overlap in this instance.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				// LOADING is set before the filename check, so a missing filename still goes
				// LOADING, then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME");
				// One day applies only when the extra is absent; createLoadIntent always supplies
				// 0.
				final long maxAge = intent.getLongExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", ONE_DAY_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist loaded = loadPlaylist(filename, maxAge);
					// Cancellation wins over a result, so a cancel that arrives after a good read
					// still reports CANCELLED_LOADING and leaves currentPlaylist unchanged. The
					// expander checked here is one left by an earlier EXPAND.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded != null) {
						// Send broadcast
						if (loaded != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
							localIntent.addCategory("android.intent.category.DEFAULT");
							// currentPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = loaded;
							localIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
							localIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						Intent localIntent = new Intent();
						localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory("android.intent.category.DEFAULT");
						// This carries the reason set by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						localIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(localIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The local copy keeps the base fixed even if setCurrentPlaylist replaces the
				// static field during the expansion.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;
					// The sender must supply all four array ids; with the default 0 the
					// getStringArray calls below have no resource to read.
					final int filesArrayResId = intent.getIntExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResId = intent.getIntExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayResId = intent.getIntExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayResId = intent.getIntExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null filename still enables saving;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist guestPlaylist = null;
					// The flag is checked only once, before expanding; the early return skips
					// every later broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Create expander
							expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String[] guestPaths = resources.getStringArray(filesArrayResId);
								String[] guestTitles = resources.getStringArray(titlesArrayResId);
								String[] guestDescriptions = resources.getStringArray(descriptionsArrayResId);
								String[] guestTrackTypes = resources.getStringArray(trackTypesArrayResId);
								expander.description = basePlaylist.description;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.author = basePlaylist.author;
								expander.link = basePlaylist.link;
								expander.ownerClassName = basePlaylist.ownerClassName;
								guestPlaylist = expander.expand(guestPaths, guestTitles, guestDescriptions, guestTrackTypes).build();
							}
						}
					}
					// This is checked after expand returns, so a cancel during expansion discards
					// its result.
					boolean cancelExpanding = expander != null && expander.isCancelled();
					if (cancelExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (guestPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the base playlist, while currentPlaylist and the
						// broadcast take the expanded one.
						AudioService.onPlaylistExpanded(basePlaylist);
						// Send broadcast
						if (guestPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = guestPlaylist;
							localIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.PLAYLIST_ID", guestPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(guestPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME");
				// If there is no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, so it can flag work
			// while the worker is still busy with an earlier intent.
			if ((getPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels the expander and any loader that is
				// pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, so it reaches onHandleIntent, which does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
