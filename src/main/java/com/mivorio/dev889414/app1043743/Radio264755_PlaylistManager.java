/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in the status
 * field and commits it to shared preferences, so the static is* helpers can report progress from
 * any component without a service instance. A loaded or expanded playlist replaces the static
 * currentPlaylist, and expand and save both start from that playlist. A cancel intent is handled
 * on the main thread in onStartCommand, which sets volatile flags that the worker checks after
 * each long step.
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
 * An {@link IntentService} subclass for managing the playlist in background threads.
 */
public class Radio264755_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance and is shared with static callers; it is
	 * replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These three fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Nothing in this class resets it, so after a cancel every later load or expand handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Holds the value last passed to setStatus; broadcastError and the NOT_LOADED broadcast send
	 * this field, not the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio264755_PlaylistManager()
	{
		super("Radio264755_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(Radio264755_PlaylistManager.ACTION_LOAD, null, context, Radio264755_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Always load
		return i;
	}

	/**
	 * Returns a playlist only if the file was read, was not cancelled or failed, and is fresh
	 * enough; otherwise returns null and leaves the reason in status. On success it also tells
	 * AudioService before the caller broadcasts.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if ( playlistStorage != null )
		{
			try
			{
				// Taken before the read so that time spent loading does not count towards the
				// file's age.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, fileName);
				if (  playlistStorage.isCancelled() || playlistStorage.hasFailed() )
				{
					if ( playlistStorage.hasFailed() )
						setStatus(PlaylistStatus.ERROR_LOADING);
					// A cancel without a failure leaves status at LOADING; onHandleIntent then
					// sees isCancelled and sets CANCELLED_LOADING.
					return null;
				}
				// A save time later than now gives a negative age, which counts as stale unless
				// maxAgeMillis <= 0. With the 24h default, a file saved 25h ago gives age 90000000
				// > 86400000, so it is STALE.
				long age = now - playlistStorage.timestamp;
				if ( maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis) )
				{
					playlist = playlistStorage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the committed status, so it works from any ContextWrapper; it returns UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( playlistSharedPreferences != null && playlistSharedPreferences.contains(KEY_STATUS) )
		{
			status = PlaylistStatus.valueOf(playlistSharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name sets ERROR_SAVING and broadcasts an error without
	 * touching storage.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ( playlist == null || fileName == null || "".equals(fileName) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStorage = new Playlist.PlaylistLoader(playlist);
		if ( playlistStorage == null )
		{
			return;
		}
		try
		{
			playlistStorage.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit() writes synchronously, so once this returns readStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences playlistSharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( playlistSharedPreferences != null )
		{
			SharedPreferences.Editor editor = playlistSharedPreferences.edit();
			if ( editor != null )
			{
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field as EXTRA_STATUS, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		// Broadcast an intent to tell listeners that a playlist operation failed
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if ( fileName != null )
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if ( playlistId != null )
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish; a pending or running load is marked CANCELLED, and a
	 * running expander is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if ( status != PlaylistStatus.SAVING )
		{
			if ( playlistStorage != null )
			{
				if ( playlistStorage.isRunning() || playlistStorage.isPending() )
				{
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if ( playlistExpander != null )
		{
			if ( playlistExpander.isRunning() || playlistExpander.isPending() )
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Playlist playlist = null;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The 24 hour default applies only when the intent has no max-age extra.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
				if ( fileName == null || "".equals(fileName) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				playlist = loadPlaylist(fileName, maxAgeMillis);
				// Checked after the load returns, so a cancel that arrives while the file is being
				// read still ends as CANCELLED_LOADING.
				if ( cancelled || ( playlistStorage != null && playlistStorage.isCancelled() ) || (playlistExpander != null && playlistExpander.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if ( playlist != null )
				{
					if ( playlist != null )
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so that receivers of PLAYLIST_LOADED can fetch the
						// playlist with getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status says why: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				playlist = getCurrentPlaylist();
				if ( playlist != null )
				{
					playlistId = playlist.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, null);
					return;
				}
				// A missing resource-id extra gives 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The extra must be true and the name must not be empty; a null name passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Resources resources;
				if ( cancelled )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlist.id);
					return;
				}
				else if ( playlist != null && (resources = getResources()) != null )
				{
					// The expander keeps the current playlist's id and title.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if ( playlistExpander != null )
					{
						String[] fileEntries = resources.getStringArray(filesResId);
						String[] titleEntries = resources.getStringArray(titlesResId);
						String[] descriptionEntries = resources.getStringArray(descriptionsResId);
						String[] trackTypeEntries = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander pe = playlistExpander;
						// The expanded playlist inherits author, image, album, category and owner from the
						// current one.
						pe.author = playlist.author;
						pe.imageUrl = playlist.imageUrl;
						pe.album = playlist.album;
						pe.category = playlist.category;
						pe.ownerClassName = playlist.ownerClassName;
						// From here on, playlist refers to the newly built expanded playlist
						// rather than the current one.
						playlist = pe.expand(fileEntries, titleEntries, descriptionEntries, trackTypeEntries).build();
					}
					else
					{
						playlist = null;
					}
				}
				else
				{
					playlist = null;
				}
				// The expander may have been cancelled from onStartCommand or onDestroy while
				// expand was running.
				if ( playlistExpander != null && playlistExpander.isCancelled() )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);
					return;
				}
				if ( playlist != null )
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(getCurrentPlaylist());
					if ( playlist != null )
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so that receivers read the expanded
						// playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					if ( saveAfterExpanding )
					{
						// The save runs on the same worker thread after the broadcast, so status
						// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, fileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set here and again inside savePlaylist; for a valid request savePlaylist sets it
				// to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				playlist = getCurrentPlaylist();
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the work it cancels.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) )
		{
			cancelled = true;
			if ( playlistStorage != null )
			{
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( playlistExpander != null )
			{
				playlistExpander.cancel();
			}
			// The cancel intent is still passed to super, and onHandleIntent takes no action for
			// it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Action names use this prefix; extras use EXTRA_PREFIX, which is a different string.
	 */
	private final static String PREFIX = "com.mivorio.dev889414.app1043743.Radio264755.PlaylistManager.";
	private final static String PREFS_NAME = "com.mivorio.dev889414.app1043743.Radio264755.PlaylistManager";

	private final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private final static String ACTION_LOAD = PREFIX + "action.LOAD";
	private final static String ACTION_SAVE = PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private final static String ACTION_ERROR = PREFIX + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	private final static String EXTRA_PREFIX = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Key under which setStatus stores status.name() in the PREFS_NAME preferences file.
	 */
	private final static String KEY_STATUS = "STATUS";
}
