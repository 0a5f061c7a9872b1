/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intent actions. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so the static getStatus and is... helpers can read progress from any
 * context. Outcomes go out as local broadcasts (loaded, not loaded, expanded, saved, error). A
 * successful load or expand replaces the static currentPlaylist, which EXPAND and SAVE then use as
 * their input. CANCEL is handled in onStartCommand on the calling thread, not through the queue:
 * it sets the cancelled flag and cancels whichever loader or expander is active.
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

public class Radio264884_PlaylistManager extends IntentService
{
	/**
	 * Created in onCreate; every broadcast below goes through it, so results stay inside the app
	 * process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile so a CANCEL arriving on the main thread reaches the loader the worker thread is
	 * using; savePlaylist also replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND write it, EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;

	public Radio264884_PlaylistManager()
	{
		super("Radio264884_PlaylistManager");
	}

	
	/**
	 * Builds a LOAD intent with max age 0, which turns off the staleness check in loadPlaylist; a
	 * LOAD intent without that extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String loadFilename)
	{
		Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.action.LOAD", null, context, Radio264884_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", loadFilename);
		intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	
	/**
	 * Returns null on cancel, failure, staleness or I/O error. On cancel the status is left as the
	 * caller set it (LOADING), and a loader failure records ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
						
			try
			{
				// Taken before loading, so the time spent reading the file does not count toward
				// its age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed())
				{
					if (this.loader.hasFailed())
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// Example with the 24-hour limit of 86,400,000 ms: a file stamped 90,000,000 ms
				// before now is STALE. A negative age, meaning a timestamp in the future, is also
				// STALE.
				long fileAge = now - this.loader.timestamp;
				if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs))
				{
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				
				// AudioService hears of the new playlist before the caller sets currentPlaylist
				// and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				currentStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				currentStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// Only the two catch blocks set currentStatus; the other paths have already set a
			// status or returned.
			if (currentStatus != PlaylistStatus.UNKNOWN)
			{
				this.setStatus(currentStatus);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus even from another component. A
	 * missing key gives UNKNOWN; the stored string must be an enum name, as setStatus writes it,
	 * or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.";
	}


	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}


	/**
	 * A null playlist or a null or empty filename records ERROR_SAVING and broadcasts an error
	 * without writing anything. Otherwise the playlist is wrapped in a new loader, which becomes
	 * this.loader, and saved. Success sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String saveFilename)
	{
		if (playlist == null || saveFilename == null || "".equals(saveFilename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(saveFilename, null);
		}
		else
		{
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, saveFilename);
					this.setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", saveFilename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(saveFilename, null);
				}
			}
		}
	}


	/**
	 * The field is set first, then commit writes the preference synchronously, so a later
	 * getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null)
			{
				prefsEd.putString("STATUS", newStatus.name());
				prefsEd.commit();
			}
		}
	}


	/**
	 * The STATUS extra is whatever status was last set, so every caller sets its error status
	 * before calling this. Filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		
		broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}


	/**
	 * Like the other predicates, this checks the persisted status rather than the field, so it
	 * works without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// A running save is left to finish; a pending or running load is cancelled by setting the
		// loader state directly.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null)
			{
				if (this.loader.isPending() || this.loader.isRunning())
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (this.expander != null)
		{
			if (this.expander.isPending() || this.expander.isRunning())
			{
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}


	/**
	 * IntentService calls this on one worker thread, one intent at a time, so the LOAD, EXPAND and
	 * SAVE branches never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is recorded before the filename is checked, so a bad request still ends
				// with ERROR_LOADING stored.
				this.setStatus(PlaylistStatus.LOADING);
				
				String loadFilename = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				if (loadFilename == null || "".equals(loadFilename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(loadFilename, null);
					return;
				}
				
				Playlist playlist = this.loadPlaylist(loadFilename, maxAgeMillisecs);
				// Cancellation wins over the result: even a playlist that did load is dropped, and
				// CANCELLED_LOADING is broadcast as an error.
				if (this.cancelled ||
					(this.loader != null && this.loader.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(loadFilename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						// Set before the broadcast is sent, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", loadFilename);
						broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					// The status here can be STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
					// loader was cancelled.
					broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS", this.status.name());
					broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", loadFilename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if ("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// The expansion source is the current playlist; if there is none, the outer else
				// records ERROR_EXPANDING and broadcasts with no id.
				Playlist orig = currentPlaylist;
				boolean saveAfterExpanding = false;
				if (orig != null)
				{
					String origId = orig.id;
					// Each resource id defaults to 0 when the extra is absent.
					int filesId = intent.getIntExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsId = intent.getIntExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME");
					// Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is
					// not empty. A null filename passes this check, but savePlaylist then records
					// ERROR_SAVING.
					if (!"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					{
						saveAfterExpanding = true;
					}
					
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion entirely.
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, orig.id);
						return;
					}
					else if (orig != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							this.expander = new Playlist.PlaylistExpander(orig.id, orig.title);
							if (this.expander != null)
							{
								// Each id must name a string-array resource; getStringArray throws
								// Resources.NotFoundException otherwise, and nothing here catches
								// it.
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								
								// Copies the original's metadata onto the expander so the built
								// playlist carries it.
								this.expander.title = orig.title;
								this.expander.author = orig.author;
								this.expander.description = orig.description;
								this.expander.imageUrl = orig.imageUrl;
								this.expander.ownerClassName = orig.ownerClassName;
								
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// As with loading, cancellation is checked before the result, so a cancelled
					// expansion is reported even if a playlist was built.
					if (this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, origId);
					}
					else if (playlist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the original playlist, before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(orig);
						
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs after the expanded broadcast and sets SAVING, then SAVED
						// or ERROR_SAVING, so the final persisted status is the save outcome, not
						// EXPANDED.
						if (saveAfterExpanding)
						{
							this.savePlaylist(playlist, saveFilename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, origId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.action.SAVE".equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist records
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String saveFilename = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME");
				this.savePlaylist(playlist, saveFilename);
			}
			else if ("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.action.CANCEL".equals(action))
			{
				// Handled in onStartCommand();
			}
		}
	}


	/**
	 * Runs on the main thread, so a CANCEL takes effect while the worker is still busy with an
	 * earlier intent. The CANCEL intent is still passed to super and queued, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null) this.expander.cancel();
			// Stopping the service leads to onDestroy, which applies the same cancellation to any
			// loader or expander still pending or running.
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
