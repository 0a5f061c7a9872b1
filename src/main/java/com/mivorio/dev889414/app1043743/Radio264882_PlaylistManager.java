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
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, while
 * onStartCommand runs on the main thread; that is why fields shared by both are volatile.
 */
public class Radio264882_PlaylistManager extends IntentService {
	/**
	 * Static so the list outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist		loadedPlaylist = null;			//Currently loaded playlist
	
	private volatile PlaylistStatus status;						//Last known status
	private volatile boolean	cancelled = false;				//If user has cancelled 
	
	private volatile Playlist.PlaylistLoader	loader;			//Last used loader (may also have one in-progress)
	private volatile Playlist.PlaylistExpander expander;		//Last used expander (may also have one in-progress)
	
	private android.support.v4.content.LocalBroadcastManager	broadcastManager;	//For local broadcasts
	
	public Radio264882_PlaylistManager() {
		super("Radio264882_PlaylistManager");

		//Default status is UNKNOWN
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Creates a load intent from a context
	 * @param context
	 * @param filename File to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.action.LOAD", null, context, Radio264882_PlaylistManager.class);
		i.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
		// Age 0 turns off the staleness check in loadPlaylist.
		i.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return i;
	}
	
	/**
	 * Reads a playlist from external file - and calls build() on the loaded playlist
	 * @param filename File to load
	 * @param maxAge Maximum allowed age, in milliseconds
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus s = PlaylistStatus.UNKNOWN;
			try {
				long now = System.currentTimeMillis();
				loader.load(Radio264882_PlaylistManager.this, filename);
				// A cancel returns null without touching status, which stays LOADING as set by
				// onHandleIntent; a failure records ERROR_LOADING.
				if (loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return playlist;
				//At this point loading has succeeded - build() the new playlist
				long age = now - loader.timestamp;
				// A negative age means loadedAt lies after now, and counts as stale. Example:
				// maxAge 86400000 and a file loaded 25 h ago gives age 90000000, so STALE and
				// null. maxAge 0 skips the check.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(Radio264882_PlaylistManager.this);
				updateStatus(PlaylistStatus.FRESH);
				
				//Notify the audio service
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// Must stay before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				s = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				s = PlaylistStatus.ERROR_LOADING;
			}
			// s is still UNKNOWN after success, so status changes here only on an exception.
			if (s != PlaylistStatus.UNKNOWN) updateStatus(s);
		}
		return playlist;
	}
	
	/**
	 * Reads last known playlist manager status from shared preferences
	 * @param c
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences p = c.getSharedPreferences("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager", MODE_PRIVATE);
		if (p != null && p.contains("STATUS")) {
			// The stored text must be a PlaylistStatus name; valueOf throws
			// IllegalArgumentException otherwise.
			result = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	public static String getPrefix() {
		// Matches the action and broadcast names only; extra keys use a different prefix without
		// Radio264882.
		return "com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.";
	}
	
	/**
	 * Sets the currently loaded playlist
	 * @param list
	 */
	static void setLoadedPlaylist(Playlist list) {
		loadedPlaylist = list;
	}
	
	/**
	 * Saves a provided playlist in an external file
	 * @param list Playlist to save
	 * @param filename Save file
	 */
	private void savePlaylist(Playlist list, String filename) {
		// Null or empty input gives ERROR_SAVING and an error broadcast; a null filename is left
		// out of it.
		if (list == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Must come before loader is replaced: onDestroy leaves the loader alone only while status
		// is SAVING.
		updateStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(list);
		if (loader == null) return;
		boolean saved = false;
		try {
			loader.save(Radio264882_PlaylistManager.this, filename);
			updateStatus(PlaylistStatus.SAVED);
			saved = true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		if (saved) {
			//Broadcast PLAYLIST_SAVED
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		}
		else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates playlist manager status, also saving it to shared preferences
	 * @param s
	 */
	private void updateStatus(PlaylistStatus s) {
		this.status = s;
		SharedPreferences p = getSharedPreferences("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager", MODE_PRIVATE);
		if (p == null) return;
		SharedPreferences.Editor e = p.edit();
		if (e == null) return;
		e.putString("STATUS", s.name());
		// commit() writes synchronously, so readStatus elsewhere sees the new value once this
		// returns.
		e.commit();
	}
	
	/**
	 * Broadcasts an error message
	 * @param filename
	 * @param listId
	 */
	private void broadcastError(String filename, String listId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers call updateStatus first to send the new error state.
		intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
		if (listId != null) intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.PLAYLIST_ID", listId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the currently loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns true if the stored manager status is EXPANDING
	 * @param obj context used to read the stored status
	 */
	static boolean isExpanding(ContextWrapper obj) {
		// Uses the stored status rather than the field, so no running service instance is needed.
		return (readStatus(obj) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the stored manager status is LOADING or EXPANDING
	 * @param obj context used to read the stored status
	 */
	static boolean isLoadingOrExpanding(ContextWrapper obj) {
		PlaylistStatus s = readStatus(obj);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the stored manager status is SAVING or EXPANDING
	 * @param obj context used to read the stored status
	 */
	static boolean isSavingOrExpanding(ContextWrapper obj) {
		PlaylistStatus s = readStatus(obj);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//Unless saving, a running or pending loader is cancelled
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		//If running or pending the expander must be stopped
		if (expander != null && (expander.isRunning() || expander.isPending())) 
			expander.cancel();
		
		super.onDestroy();
	}

	//Handles playlist actions - load, expand & save
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action; nothing to do.
		if (intent == null) return;

		String action = intent.getAction();
			
		//*** LOAD PLAYLIST ***
		if ("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.action.LOAD".equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME");
			// 86400000 ms is 24 hours, used only when the extra is absent; createLoadIntent always
			// passes 0.
			long maxAge = intent.getLongExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
				
			Playlist list = loadPlaylist(filename, maxAge);
			
			// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING even if
			// a list came back; an expander left from an earlier EXPAND also counts.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (list != null){
				//Broadcast PLAYLIST_LOADED
				if (list != null) {
					Intent i = new Intent();
					i.setAction("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// loadedPlaylist changes only on a successful load.
					loadedPlaylist = list;
					i.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.PLAYLIST_ID", list.id);
					broadcastManager.sendBroadcast(i);
				}
			}
			else {
				//Broadcast PLAYLIST_NOT_LOADED
				Intent i = new Intent();
				i.setAction("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
				// when the loader failed.
				i.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
			}
		}
		//*** EXPAND PLAYLIST ***
		else if ("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.action.EXPAND".equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			
			Playlist list = loadedPlaylist;
			String listId = null;

			if (list == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			listId = list.id;
			
			// Ids default to 0 when absent; getStringArray(0) throws Resources.NotFoundException,
			// so all four must be supplied.
			int filesId = intent.getIntExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesId = intent.getIntExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsId = intent.getIntExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesId = intent.getIntExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			String saveFilename = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME");
			// An empty filename turns off saving even if the flag is set; a null one is passed on
			// and savePlaylist reports ERROR_SAVING.
			boolean saveAfterExpand = "".equals(saveFilename) ? false : intent.getBooleanExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Resources res = null;
			Playlist expanded = null;

			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, list.id);
				return;
			}
			else if (list != null && (res = getResources()) != null) {
				// The expander starts from the loaded list's id, source and arrays; the resource
				// arrays go to expand().
				expander = new Playlist.PlaylistExpander(list.id, list.title);
				if (expander != null) {
					String[] files = res.getStringArray(filesId);
					String[] titles = res.getStringArray(titlesId);
					String[] descriptions = res.getStringArray(descriptionsId);
					String[] trackTypes = res.getStringArray(trackTypesId);

					expander.files = list.files;
					expander.titles = list.titles;
					expander.descriptions = list.descriptions;
					expander.trackTypes = list.trackTypes;
					expander.ownerClassName = list.ownerClassName;
					expanded = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
			// Cancellation wins over any result, as in LOAD.
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, listId);
			}
			else if (expanded != null) {
				updateStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(list); //Notify the audio service with the playlist as it was before expanding
				
				//Broadcast PLAYLIST_EXPANDED
				if (expanded != null) {
					Intent i = new Intent();
					i.setAction("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded list replaces loadedPlaylist only on success.
					loadedPlaylist = expanded;
					i.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					broadcastManager.sendBroadcast(i);
				}
				
				// Runs after the EXPANDED broadcast and sets its own status, so the stored status
				// ends as SAVED or ERROR_SAVING.
				if (saveAfterExpand) savePlaylist(expanded, saveFilename);
			}
			else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, listId);
			}
		}
		//*** SAVE PLAYLIST ***
		else if ("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.action.SAVE".equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME");
			// loadedPlaylist may be null here; savePlaylist then reports ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
		}
		else if ("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.action.CANCEL".equals(action)) {
			//Nothing to do...
		}
	}
	
	//Listen for CANCEL commands
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			//*** CANCEL ACTION ***
			if ("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.action.CANCEL".equals(action)) {
				// CANCEL is acted on here because onHandleIntent may still be busy with an earlier
				// job; these flags reach the running loader or expander at once. The intent still
				// goes to super and later reaches onHandleIntent, which ignores it.
				cancelled = true;
				if (loader != null) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) 
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
