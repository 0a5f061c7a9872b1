/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch in onHandleIntent by the intent's action. Each step records a PlaylistStatus
 * in the status field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding helpers can query progress from other components. Results and errors go back as
 * local broadcasts. A loaded or expanded playlist is kept in the static lastPlaylist, which the
 * expand and save actions read, so they need a prior load or setLastPlaylist call. Cancel intents
 * are intercepted in onStartCommand, which can stop a loader or expander while the worker is busy.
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

public class Radio264887_PlaylistManager extends IntentService {
    
	// *** CONSTANTS

	private static final String PACKAGE_PREFIX = 
		"com.mivorio.dev889414.app1043743.Radio264887.PlaylistManager.";
	/**
	 * Actions and broadcasts share PACKAGE_PREFIX, so senders and receivers must build these exact
	 * strings to match.
	 */
	private static final String ACTION_BASE = 
		PACKAGE_PREFIX + "action.";
	private static final String ACTION_LOAD = 
		ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND = 
		ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE = 
		ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = 
		ACTION_BASE + "CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		PACKAGE_PREFIX + "broadcast.ERROR";
	
    /**
     * Extra keys use a prefix that differs from the action and broadcast prefix; receivers must
     * read them with these keys.
     */
    private static final String EXTRA_PREFIX = 
    	"com.mivorio.dev889414.app1043743.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = 
    	EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    	EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = 
    	EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = 
    	EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
    	EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = 
    	EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
    	EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
    	EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
    	EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * Name of the private preferences file that holds the persisted status under PREF_STATUS.
     */
    private static final String PREFS = 
    	"com.mivorio.dev889414.app1043743.Radio264887.PlaylistManager";
    private static final String PREF_STATUS = "STATUS"; 
    
    // the last playlist which was loaded or expanded, or null
    private static Playlist lastPlaylist = null;
    
    /**
     * Set by a cancel intent on the main thread and read on the worker, hence volatile; it is
     * never reset here, so later load and expand requests handled by this instance report
     * cancellation.
     */
    private volatile boolean stopped = false;
	
    /**
     * Held in fields so that onStartCommand and onDestroy can cancel whatever job the worker is
     * running.
     */
    private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	
	/**
	 * Mirrored into preferences by setStatus; error and not-loaded broadcasts carry its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    // broadcaster for sending results and errors back to the app
	private LocalBroadcastManager broadcaster;

    public Radio264887_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Radio264887_PlaylistManager");
    }

	/**
	 * Builds a load request with a max age of 0, so a saved playlist of any age is accepted;
	 * onHandleIntent uses 86400000 ms (one day) only when this extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, 
    	Radio264887_PlaylistManager.class);
	    result.putExtra(EXTRA_FILENAME, filename);
	    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return result;
	}
	
	// a max age of 0 or less accepts a saved playlist of any age
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
		    try {
		    	// Taken before loading, so the age is measured from when the request began.
		    	final long now = System.currentTimeMillis();
		    	loader.load(this, filename);
		    	// Cancelled or failed loads return null; a failed one sets ERROR_LOADING.
		    	if (loader.isCancelled() || loader.hasFailed()) {
		    		if (loader.hasFailed()) {
		    			setStatus(PlaylistStatus.ERROR_LOADING);
		    		}
		    	    return result;
		    	}
		    	// Example: a playlist saved 2000 ms before now with max age 1000 gives age 2000 >
		    	// 1000, so it is STALE and null is returned; a timestamp later than now gives a
		    	// negative age and is also stale.
		    	final long age = now - loader.timestamp; 
		    	if (maxAgeMillisecs > 0L 
		    	&& (age < 0L || age > maxAgeMillisecs)) {
		    		result = null;
		           	setStatus(PlaylistStatus.STALE);
		    	} else {
			        // AudioService is told of the new playlist before the caller broadcasts
			        // PLAYLIST_LOADED.
			        result = loader.getPlaylist(this);
		           	setStatus(PlaylistStatus.FRESH);
			        AudioService.onPlaylistLoaded(result);
		    	}
		    } catch (FileNotFoundException e) {
               	// A missing file leaves result null, so the caller sends PLAYLIST_NOT_LOADED
               	// carrying NOT_FOUND.
               	setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e1) {
		    	e1.printStackTrace();
               	setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}
		return result;
	}
	
	/**
	 * Reads the status persisted by setStatus; when the key has never been written, UNKNOWN is
	 * returned.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
		    PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(
			    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getPrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that later expand and save requests work on.
	 */
	static void setLastPlaylist(final Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist theLastPlaylist, final String filename) {
		// A null playlist or a null or empty filename skips saving and goes to the else branch,
		// which reports ERROR_SAVING.
		if (theLastPlaylist != null 
		&& filename != null 
		&& !"".equals(filename)) {
	       	setStatus(PlaylistStatus.SAVING);
	       	loader = new PlaylistLoader(theLastPlaylist);
	       	if (loader == null) {
	       		return;
	       	}
	       	try {
	       		loader.save(this, filename);
	       		setStatus(PlaylistStatus.SAVED);
	       		Intent msg = new Intent();
			    msg.setAction(BROADCAST_PLAYLIST_SAVED);
			    msg.addCategory(Intent.CATEGORY_DEFAULT);
			    msg.putExtra(EXTRA_FILENAME, filename);
		    // On success, PLAYLIST_SAVED carries the filename that was written.
		    broadcaster.sendBroadcast(msg);
	       	} catch (IOException e) {
	       		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
	       	}			
		} else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
	}	

	/**
	 * Writes the field first, then commits the preference synchronously, so a readStatus call made
	 * after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus stat) {
		status = stat;
		final SharedPreferences prefs = getSharedPreferences(
			    PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
		        editor.putString(PREF_STATUS, stat.name());
		        editor.commit();
			}
		}		
	}
	
	/**
	 * The error broadcast always carries the current status name; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String expandedId) {
	    Intent msg = new Intent();
	    msg.setAction(BROADCAST_ERROR);
	    msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if (expandedId != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, expandedId);
		}
	    broadcaster.sendBroadcast(msg);
	}
		
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving also counts it as saving.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.LOADING 
		|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.SAVING 
		|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate, which runs before any onHandleIntent call, so the broadcaster is
		// ready for every send below.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a running save is left alone, other loader work is cancelled
		if (status != PlaylistStatus.SAVING
		&& loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = PlaylistLoader.LoaderState.CANCELLED;
    	}
		// The expander is cancelled whatever the status, unlike the loader, which is left alone
		// while SAVING.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
		}
    	super.onDestroy();
	}

	@Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before the filename is checked, so an empty filename moves
            	// LOADING to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved playlist older than 86400000 ms counts as stale;
                // createLoadIntent passes 0 to disable the check.
                final long maxAgeMillisecs = intent.getLongExtra(
                	EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                	final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                	// Cancellation is checked after the load returns because a cancel can arrive
                	// mid-load, and it takes precedence over any playlist that was loaded.
                	if (stopped 
                	|| (loader != null && loader.isCancelled())
                	|| (expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else if (playlist != null) {
	                	if (playlist != null) {
	                    	final Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Stored so that later expand and save requests act on this playlist.
	                        lastPlaylist = playlist;
	                        msg.putExtra(EXTRA_FILENAME, filename);
	                        msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                		broadcaster.sendBroadcast(msg);
	                	}
                	} else {
	                	// A null playlist without cancellation reports the status loadPlaylist
	                	// set, such as STALE, NOT_FOUND or ERROR_LOADING.
	                	final Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
	                	msg.putExtra(EXTRA_STATUS, status.name());
	                	msg.putExtra(EXTRA_FILENAME, filename);
	                	broadcaster.sendBroadcast(msg);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist theLastPlaylist = getLastPlaylist();
            	if (theLastPlaylist != null) {
                	String playlistID = theLastPlaylist.id;
 	            	Playlist result = null;
                	
                	// Resource ids default to 0 when the intent lacks them.
                	final int urlsRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this test, but savePlaylist then rejects it and
	                // reports ERROR_SAVING.
	                final boolean saveAfterExpanding = !"".equals(filename) 
	                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	// A service already told to stop reports CANCELLED_EXPANDING and returns
	            	// without expanding.
	            	if (stopped) {
	            		result = null;
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, theLastPlaylist.id);
	                	return;
	            	} else if (theLastPlaylist != null) {
	            		final Resources resources = getResources();
	            		if (resources != null) {
	                    	// The expander starts from the last playlist's id and title and fills
	                    	// tracks from four parallel string-array resources.
	                    	expander = new PlaylistExpander(
	                    		theLastPlaylist.id, theLastPlaylist.title);
	                    	if (expander != null) {
	                    		String[] urls = resources.getStringArray(urlsRes);
	                    		String[] titles = resources.getStringArray(titlesRes);
	                    		String[] descriptions = resources.getStringArray(descriptionsRes);
	                    		String[] trackTypes = resources.getStringArray(trackTypesRes);
	                    		// carry the current playback state over to the expanded playlist
	                    		expander.trackIndex = theLastPlaylist.trackIndex;
	                    		expander.trackPosition = theLastPlaylist.trackPosition;
	                    		expander.shuffleMode = theLastPlaylist.shuffleMode;
	                    		expander.repeatMode = theLastPlaylist.repeatMode;
	                    		expander.ownerClassName = theLastPlaylist.ownerClassName;
	                    		result = expander.expand(
                    			urls, titles, descriptions, trackTypes)
                    			.build(); 
	                    	}
	            		}
	                }
            		// Checked before the result because a cancel during expand must report
            		// CANCELLED_EXPANDING even if a playlist was built.
            		if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistID);
            		} else if (result != null) {
            			setStatus(PlaylistStatus.EXPANDED);
        		        // AudioService receives the pre-expansion playlist, while lastPlaylist is
        		        // replaced with the expanded one below.
        		        AudioService.onPlaylistExpanded(theLastPlaylist);
        		        if (result != null) {
	        		        final Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
	                        lastPlaylist = result;
				    	    msg.putExtra(EXTRA_PLAYLIST_ID, result.id);
				    	    broadcaster.sendBroadcast(msg);
        		        }
        		        // Saving runs after the EXPANDED broadcast, so the status then moves on to
        		        // SAVING and ends as SAVED or ERROR_SAVING.
        		        if (saveAfterExpanding) {
			            	savePlaylist(result, filename);
		                }
		        	} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistID);
		        	}
            	} else {
        			// With no prior playlist there is no id to report, so the error broadcast
        			// carries neither id nor filename.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
		        }	        	
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again itself, or ERROR_SAVING if the playlist or
            	// filename is missing.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(getLastPlaylist(), 
            		intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }
	
	@Override
	public int onStartCommand(final Intent intent,final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				stopped = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued through super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
