/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is kept in a volatile field and committed to shared preferences, so
 * other components can poll it through readStatus and the is* helpers without holding this
 * instance. Results go out as local broadcasts (loaded, not loaded, expanded, saved or error)
 * carrying filename, playlist id and status extras. A successful load or expansion is stored in
 * the static currentPlaylist, which later expand and save requests read, so those requests depend
 * on an earlier load or setCurrentPlaylist. Cancel intents are caught in onStartCommand, which
 * flags the active loader and expander so the worker sees the cancellation once its current call
 * returns.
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

public class Radio264757_PlaylistManager extends IntentService {

	/**
	 * Last status written by updateStatus; volatile because the worker thread writes it while
	 * onDestroy and onStartCommand read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so every later load or expand handled by this
	 * same instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives each service instance; replaced only on a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the active job so onStartCommand and onDestroy can cancel it; savePlaylist also
	 * replaces it with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;		// Allows PlaylistManager to broadcast messages

	private static final String ACTION_PREFIX = "com.mivorio.dev889414.app1043743.Radio264757.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String PREFS_NAME = "com.mivorio.dev889414.app1043743.Radio264757.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	private static final String EXTRA_STATUS = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS";	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public Radio264757_PlaylistManager() {
		super("Radio264757_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName = "";
		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				statusName = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	
	/**
	 * Sets the field before persisting; commit writes synchronously, so a readStatus call sees the
	 * new value as soon as this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				String statusName = status.name();
				editor.putString(PREF_STATUS, statusName);
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	

	/**
	 * These checks read the persisted status rather than the field, so callers need only a
	 * ContextWrapper and no running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// Asynchronously load a playlist.
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Radio264757_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means the playlist's age is not checked
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Try to load the playlist.
	// maxAgeMillisecs is the maximum number of milliseconds since the current time
	// when the playlist file was expected to have been updated. 
	// If 0 then load the playlist without checking the age.
	// Returns null if the max age is specified but the playlist was not newer.
	// Returns null and sets error status if there is an I/O exception.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed load records ERROR_LOADING; a cancelled one leaves onHandleIntent to record CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null; // Loading was cancelled;
				}
				
				// Was the playlist updated recently enough?
				long playlistAge = nowMillisecs - loader.timestamp;
				// Example: maxAgeMillisecs 3600000 and a timestamp two hours old gives an age of
				// 7200000, which exceeds the limit, so STALE. A timestamp later than nowMillisecs
				// gives a negative age, which is also treated as stale. nowMillisecs is captured
				// before load, so time spent loading does not add to the age.
				if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
					// No, it was never updated or it was not updated recently enough.
					// Playlist is stale.
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// Yes, the playlist was updated recently enough.
				p = loader.getPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				// AudioService is notified before onHandleIntent stores currentPlaylist and sends
				// the loaded broadcast.
				AudioService.onPlaylistLoaded(p);
			} catch (FileNotFoundException fnfe) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish writing its file; only a loader that is loading is
		// marked cancelled, because savePlaylist reuses the same loader field.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
			
		final String action = intent.getAction();

		// Handle the load action
		if (ACTION_LOAD.equals(action)) {
			
			// Starting an operation so update status
			updateStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// createLoadIntent always sends 0, meaning no age check; the one-day default (86400000
			// ms = 24 × 60 × 60 × 1000) applies only to intents built without this extra.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				// No filename specified so flag error and send error message
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist p = loadPlaylist(filename, maxAgeMillisecs);

			// Checked after loadPlaylist returns, so a cancel that arrives during loading replaces
			// whatever status loadPlaylist recorded, for example STALE, with CANCELLED_LOADING. A
			// cancelled expander left from an earlier expand also lands here.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
			} else if (p != null) {
				
				// Broadcast loaded message
				if (p != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = p;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
			} else {

				// Broadcast not loaded message
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
				
		} else if (ACTION_EXPAND.equals(action)) {

			// Starting an operation so update status
			updateStatus(PlaylistStatus.EXPANDING);

			// Expansion works on the currently loaded playlist, so a load must succeed, or
			// setCurrentPlaylist must be called, before an expand request.
			Playlist p = currentPlaylist;
			if (p == null) {
				// Nothing to expand so flag error and send error message
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedP = null;
			String partialPlaylistId = (p == null ? null : p.id);
			// The four array resource ids come from the intent and default to 0 when absent.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes the empty-string test; if the save flag is set,
			// savePlaylist then reports ERROR_SAVING.
			boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Was cancelled?
			if (cancelled) {
				// Flag cancelled and send error message
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, (p == null ? null : p.id));
				return;
			} else if (p != null) {
				Resources r = getResources();
				if (r != null) {
					// The expander starts from the partial playlist's id and title; the remaining
					// metadata is copied below so the built playlist keeps it.
					expander = new Playlist.PlaylistExpander(p.id, p.title);
					if (expander != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						expander.author = p.author;
						expander.description = p.description;
						expander.imageUrl = p.imageUrl;
						expander.category = p.category;
						expander.ownerClassName = p.ownerClassName;
						expandedP = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
				
			// Cancellation is checked before success, so a playlist built by a cancelled expander
			// is discarded.
			if (expander != null && expander.isCancelled()) {
				// Cancelled during expansion; broadcast error
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, partialPlaylistId);
					
			} else if (expandedP != null) {
				// Expansion was successful
				updateStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(p);

				// Broadcast expanded message
				if (expandedP != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the optional save, so anything that reads
					// it afterwards, including a later save request, uses the expanded playlist.
					currentPlaylist = expandedP;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedP.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				if (saveExpandedPlaylist) {
					savePlaylist(expandedP, filename);
				}
					
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, partialPlaylistId);
			}
				
		} else if (ACTION_SAVE.equals(action)) {
			
			updateStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; a null playlist or a missing filename ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here; cancelling is handled in onStartCommand
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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

	// Save the playlist and send a playlist-saved broadcast
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			// Nothing to save or no filename specified so send error message
			broadcastError(filename, null);
			
		} else {
			
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel or onDestroy during the save targets this
			// saving loader rather than the earlier one.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					
					// Broadcast playlist saved message
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					
				} catch (IOException ioe) {
					ioe.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		
	}
	
	/**
	 * The status extra comes from the field, so callers must call updateStatus first; every call
	 * site here does.
	 */
	private void broadcastError(String filename, String partialPlaylistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (partialPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, partialPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
