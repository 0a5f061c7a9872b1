/*
 * An IntentService that loads, expands and saves a Playlist on its single worker thread. It
 * reports each outcome by local broadcast and writes a PlaylistStatus to shared preferences, which
 * the static getStatus and isX helpers read back. onHandleIntent dispatches by action: LOAD reads
 * a file through PlaylistLoader with an age check, EXPAND rebuilds the static currentPlaylist from
 * four string-array resources and can chain into a save, and SAVE writes currentPlaylist. A cancel
 * request is handled in onStartCommand on the main thread, so it can flag the loader or expander
 * the worker is running; the volatile fields carry these flags across threads.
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

public class Radio264953_PlaylistManager extends IntentService {
	
	// Actions this IntentService can perform, e.g. ACTION_LOAD
	private static final String ACTION_LOAD = "com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.action.LOAD";
	/**
	 * CANCEL is acted on in onStartCommand before the intent is queued, and onHandleIntent simply
	 * returns for it.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.action.SAVE";

	// Extra params accepted by the above actions:
	private static final String EXTRA_FILENAME = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * These four extras name string-array resources that EXPAND reads with getStringArray and
	 * hands together to PlaylistExpander.expand.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the FILENAME extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcasts sent with the command outcomes:
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * ERROR carries EXTRA_STATUS, naming the failed or cancelled step, plus the filename or
	 * playlist id when known.
	 */
	private static final String ACTION_ERROR = "com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.broadcast.ERROR";

	// The current status and Playlist can be accessed this way:
	private static final String PREFS_NAME = "com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager";
	/**
	 * Holds the enum constant's name; getStatus turns it back into a constant with valueOf.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";
	private static final String EXTRA_STATUS = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Static, so it outlives each service instance and lets EXPAND and SAVE work on what an
	 * earlier LOAD or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never cleared, so once set it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;		// set to true when ACTION_CANCEL is received
	private LocalBroadcastManager broadcastManager;

	public Radio264953_PlaylistManager() {
		super("Radio264953_PlaylistManager");
	}

	/**
	 * Prepare an intent for loading a Playlist that can be started with
	 * startService(intent)
	 * 
	 * @param filename filename containing the Playlist
	 * @return intent used to finish preparing & start the load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio264953_PlaylistManager.ACTION_LOAD,
                null, context, Radio264953_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check, so loads started from this intent accept any timestamp; the
		// one-day default applies only when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, stale data, missing file or IOException, and sets a
	 * matching status for each case except a plain cancel. AudioService is told only on success.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return result;
		}
		
		try {
			// Taken before load so the time spent reading does not count toward the age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled load leaves the status at LOADING; onHandleIntent detects the cancel
			// through isCancelled and reports it.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			// Example: with a limit of 86400000 and a file stamped two days ago, age is 172800000,
			// which exceeds the limit, so the result is STALE and null. A timestamp in the future
			// gives a negative age and is also stale.
			long age = now - playlistLoader.timestamp;
			if (maxAgeMillisecs > 0) {
				if ((age < 0) || (age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
                    return null;
				}	
			}

			result = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
            e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((settings != null) && (settings.contains(PREF_KEY_STATUS))) {
			String statusName = settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	/**
	 * Returns string containing app-specific prefix for PlaylistManager command actions. 
	 * @return [package prefix].Radio264953.PlaylistManager.
	 */
	public static String getActionPrefix() {
		// From ACTION_LOAD, lastIndexOf finds the "action" before ".LOAD", and deleting from there
		// leaves the prefix ending in "PlaylistManager." with its trailing dot.
		StringBuilder sb = new StringBuilder(ACTION_LOAD);
		sb.delete(sb.lastIndexOf("action"), sb.length());
		return sb.toString();
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Assigning playlistLoader here lets onDestroy see it; onDestroy leaves it running while the
	 * status is SAVING. A bad argument or an IOException sends ERROR, and success sends
	 * PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		
		try {
			playlistLoader.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;			
		}		
		setStatus(PlaylistStatus.SAVED);
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Updates the in-memory copy used by broadcasts and the persisted copy used by the static
	 * helpers; commit writes synchronously, so the new value can be read before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putString(PREF_KEY_STATUS, status.name());
		editor.commit();
	}
	
	/**
	 * Reports the current status field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(result);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the last persisted status, which stays in preferences after the service
	 * instance is gone.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));		
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so the write is not interrupted by
		// destruction.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
            Intent result;
            
		if (ACTION_LOAD.equals(action)) {
			// Set first so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            
            if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
            
            Playlist result_playlist = loadPlaylist(filename, maxAge);
            // Checked after the load returns, because a cancel from onStartCommand can arrive
            // while loadPlaylist runs; an expander cancelled earlier in this instance also counts.
            if (cancelled || 
            		((playlistLoader != null) && (playlistLoader.isCancelled())) ||
            		((playlistExpander != null) && (playlistExpander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;            	
            }
            // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
            if (result_playlist == null) {
				result = new Intent();
				result.setAction(ACTION_PLAYLIST_NOT_LOADED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_STATUS, status.name());				
				result.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(result);
				return;
            }
			if (result_playlist == null) {
				return;
			}
            result = new Intent();
            result.setAction(ACTION_PLAYLIST_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced only on success, so a failed load keeps the previous playlist.
            currentPlaylist = result_playlist;     
            result.putExtra(EXTRA_FILENAME, filename);
            result.putExtra(EXTRA_PLAYLIST_ID, result_playlist.id);
            broadcastManager.sendBroadcast(result);
            return;
		}

		if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expanded = null;
            // EXPAND needs a playlist set by an earlier LOAD or by setCurrentPlaylist.
            Playlist loadedPlaylist = currentPlaylist;
            if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
            }
            
            String playlistId = loadedPlaylist.id;
            int originalFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int originalTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int originalDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int originalTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean save_after_expanding = false;
            // getStringExtra may return null, and "".equals(null) is false, so a missing filename
            // still enables the flag; savePlaylist then rejects the null name with ERROR_SAVING.
            if (!"".equals(filename)){
                save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);               
            }
            
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else if (loadedPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
	                // The expander takes the id and title, then copies the remaining metadata
	                // fields, and build produces a new Playlist from the expanded tracks.
	                playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
	                if (playlistExpander != null) {
	                    String[] files = resources.getStringArray(originalFiles);
	                    String[] titles = resources.getStringArray(originalTitles);
	                    String[] descriptions = resources.getStringArray(originalDescriptions);
	                    String[] trackTypes = resources.getStringArray(originalTrackTypes);
	                    playlistExpander.description = loadedPlaylist.description;
	                    playlistExpander.imageUrl = loadedPlaylist.imageUrl;
	                    playlistExpander.author = loadedPlaylist.author;
	                    playlistExpander.link = loadedPlaylist.link;
	                    playlistExpander.ownerClassName = loadedPlaylist.ownerClassName;
	    				expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	                }
				}
			}
            // Catches a cancel that onStartCommand delivered while expand was running.
            if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;            	
            }
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as loaded, while currentPlaylist becomes the
                // expanded copy.
                AudioService.onPlaylistExpanded(loadedPlaylist);
				if (expanded != null) {
                    result = new Intent();
                    result.setAction(ACTION_PLAYLIST_EXPANDED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(result);
				}
                // save expanded Playlist if appropriate
                if (save_after_expanding) {
                	// Runs after the EXPANDED broadcast, moving the status on to SAVING, then to
                	// SAVED or ERROR_SAVING.
                	savePlaylist(expanded, filename);
                }
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		
		if (ACTION_SAVE.equals(action)) {
			// SAVING is set before validation so onDestroy does not cancel the loader during the
			// write.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		
		if (ACTION_CANCEL.equals(action)) {
			return;
		}

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
