/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). Every
 * step writes a PlaylistStatus both to a field and to SharedPreferences under "STATUS", so the
 * static queries such as getStatus and isExpanding can read progress from any component without
 * binding to the service. A successful load or expand stores its result in the static
 * loadedPlaylist, which later expand and save intents then use. Cancel intents are handled in
 * onStartCommand on the main thread, where they set volatile flags that the worker checks after
 * loading and before and after expanding.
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
import com.mivorio.dev889414.app1043743.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264817_PlaylistManager extends IntentService {
    /**
     * onHandleIntent routes on these actions; ACTION_CANCEL does its work only in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev889414.app1043743.Radio264817.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev889414.app1043743.Radio264817.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev889414.app1043743.Radio264817.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev889414.app1043743.Radio264817.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so the playlist outlives this service instance, which stops after its queue empties;
     * it is replaced after each successful load or expand.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * These volatile fields are written on the worker thread and read or written on the main
     * thread by onStartCommand and onDestroy.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Once a cancel intent sets this, later load and expand intents handled by the same instance
     * report cancellation.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    public Radio264817_PlaylistManager() {
        super("Radio264817_PlaylistManager");
    }

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, because that test runs only
	 * when maxAge > 0.
	 */
	static Intent newLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio264817_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// maxAge of zero must always load...
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only if the load neither failed nor was cancelled and the file is
	 * recent enough; otherwise it returns null with the status set, except after a plain cancel,
	 * which leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge){
		loader = new PlaylistLoader();
        if (loader == null){
            return null;
        }
        Playlist result = null;
		try {
			// The time is taken before the load, so age is measured from when the request started,
			// not from when loading finished.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed() || loader.isCancelled()){
				if (loader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			long age = now - loader.timestamp;
			// With maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds maxAge and
			// the result is STALE; a timestamp in the future gives a negative age and counts as
			// stale too.
			if (maxAge > 0 && (age < 0 || age > maxAge)){
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			result = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist before the caller sends the PLAYLIST_LOADED
			// broadcast.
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
     * A stored string that is not a PlaylistStatus constant name makes valueOf throw
     * IllegalArgumentException; a missing key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")){
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix(){
		return "com.mivorio.dev889414.app1043743.Radio264817.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist){
		Radio264817_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty filename leads to ERROR_SAVING and an error broadcast; a
	 * successful save sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if (playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if (loader == null){
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			android.content.Intent i = new android.content.Intent();
			i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
	    	i.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so getStatus called from elsewhere sees the new value as soon
	 * as this returns; the field copy feeds broadcastError and onDestroy.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(Radio264817_PlaylistManager.getActionPrefix(), Context.MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

    /**
     * Carries the current status so receivers can tell which step failed; the filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId){
    	android.content.Intent i = new android.content.Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null){
    		i.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null){
    		i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		broadcaster.sendBroadcast(i);
    }

	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper){
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper){
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper){
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate(){
        super.onCreate();
        // Created here, before any intent reaches onHandleIntent, which relies on it for every
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
    	// A running loader is left alone while SAVING so that a save under way can finish;
    	// otherwise the loader and the expander are both cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())){
    		loader.state = LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())){
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent when the service is restarted.
        if (intent == null){
        	return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
    		if (filename == null || "".equals(filename)){
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}

    		Playlist playlist = loadPlaylist(filename, maxAge);
    		// This runs after the load because a cancel can arrive from the main thread while
    		// loadPlaylist runs. A cancelled loader counts as well.
    		if (cancelled
    				|| (loader != null && loader.isCancelled())
    				|| (expander != null && expander.isCancelled())){
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
    		}

    		// On success the static playlist is replaced and its id broadcast; otherwise
    		// PLAYLIST_NOT_LOADED carries the status that loadPlaylist set, such as NOT_FOUND,
    		// STALE or ERROR_LOADING.
    		if (playlist != null){
    			if (playlist != null){
    		    	android.content.Intent i = new android.content.Intent();
    		        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    		        i.addCategory(Intent.CATEGORY_DEFAULT);
    		        loadedPlaylist = playlist;
    		    	i.putExtra(EXTRA_FILENAME, filename);
    		    	i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    				broadcaster.sendBroadcast(i);
    			}
    		} else {
    	    	android.content.Intent i = new android.content.Intent();
    	        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    	        i.addCategory(Intent.CATEGORY_DEFAULT);
    	    	i.putExtra(EXTRA_STATUS, status.name());
    	    	i.putExtra(EXTRA_FILENAME, filename);
    			broadcaster.sendBroadcast(i);
    		}
        } else if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		// Expanding needs a playlist that is already loaded; without one the status becomes
    		// ERROR_EXPANDING.
    		Playlist current = loadedPlaylist;
			String playlistId = null;
			if (current != null){
				playlistId = current.id;
			} else {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
			}
    		// Missing extras default to 0, and Resources.getStringArray throws
    		// Resources.NotFoundException for an id that does not exist.
    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// A save follows only if the flag is true and a non-empty filename was given.
    		boolean saveAfterExpanding = filename != null && !"".equals(filename)
    				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		Playlist playlist = null;
			if (cancelled){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else if (current != null){
    			Resources resources = getResources();
    			if (resources != null){
    				expander = new PlaylistExpander(current.id, current.folder);
    				if (expander != null){
    					String[] files = resources.getStringArray(filesResId);
    					String[] titles = resources.getStringArray(titlesResId);
    					String[] descriptions = resources.getStringArray(descriptionsResId);
    					String[] types = resources.getStringArray(typesResId);
    					// The expander copies the reference fields from the current playlist so
    					// that the built playlist keeps them.
    					expander.fileRef = current.fileRef;
    					expander.titleRef = current.titleRef;
    					expander.descriptionRef = current.descriptionRef;
    					expander.typeRef = current.typeRef;
    					expander.ownerClassName = current.ownerClassName;
    					playlist = expander.expand(files, titles, descriptions, types)
    										.build();
    				}
    			}
    		}
			// Catches a cancel that arrived from the main thread while expand() was running.
			if (expander != null && expander.isCancelled()){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
    		if (playlist != null){
    			setStatus(PlaylistStatus.EXPANDED);
    			// AudioService receives the playlist as it was before expansion; the static field
    			// then changes to the expanded one.
    			AudioService.onPlaylistExpanded(current);
    			if (playlist != null){
    		    	android.content.Intent i = new android.content.Intent();
    		        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    		        i.addCategory(Intent.CATEGORY_DEFAULT);
    		        loadedPlaylist = playlist;
    		    	i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		        broadcaster.sendBroadcast(i);
    			}
    			if (saveAfterExpanding){
    				savePlaylist(playlist, filename);
    			}
    		} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistId);
    		}
        } else if (ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Saves whatever the last successful load or expand left in the static field, which
    		// may be null and then yields ERROR_SAVING.
    		Playlist playlist = loadedPlaylist;
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// cancelling is handled in onStartCommand
        }
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if(intent != null) {
        	String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null){
            		loader.state = LoaderState.CANCELLED;
            	}
            	if (expander != null){
            		expander.cancel();
            	}
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
