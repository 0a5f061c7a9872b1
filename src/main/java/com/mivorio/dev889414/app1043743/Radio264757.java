/*
 * Drives a screen that lists a set of radio tracks and lets the user play, pause, stop and step
 * through them via a bound audio service. The playlist is built directly from resource arrays, or
 * loaded and expanded by a separate playlist manager service whose broadcasts arrive in
 * PlaylistManagerReceiver. Playback broadcasts arrive in AudioServiceReceiver and update the
 * title, the time text and the seek bar. The service is bound and the local receivers are
 * registered in onStart, and all of them are released in onStop. A per-row context menu offers
 * track info (fetched asynchronously behind a progress dialog), sound settings after permission
 * checks, sharing, and cache download, cancel, reset and delete commands.
 */
package com.mivorio.dev889414.app1043743;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, row-click and row context-menu listener, which is why
 * refreshPlaylistAdapter passes this three times to PlaylistAdapter.
 */
public class Radio264757 extends MivorioActivity
			implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for managed dialogs: showDialog builds each dialog once through onCreateDialog and runs
	 * onPrepareDialog every time it is shown.
	 */
	private static final int Dialog_TrackInfo = 2;
	/**
	 * Showing this dialog is what starts a track info fetch, because onPrepareDialog reads
	 * pendingItem and launches the matching task.
	 */
	private static final int Dialog_Progress = 3;

	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityState navigationHelper = new MivorioActivity.ActivityState();

	/**
	 * -1 means not yet set; onCreate fills it once, and the share fallback text passes it to
	 * AppNameResolver.resolve.
	 */
	private int accentColor = -1;
	private int swatchColor;
	/**
	 * Holds the last text given to setTrackTitle. It is compared with the no-track string to
	 * decide whether a stop blanks the title, and it is saved across recreation.
	 */
	private String statusText;
	
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate, before onStart uses it to register the three local receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Cancelled and dropped in onStop so that a background cache sync does not keep running past
	 * the visible screen.
	 */
	private CacheSyncTask cacheTask;

    /**
     * Inflated fresh in onCreateDialog; onPrepareDialog and onSaveInstanceState read its child
     * views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is saved from the live view and applied
     * again after the description text is set.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Stream status and listener statistics for live items. It is empty for other items, which
     * hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    // item whose track info is being fetched
    AudioItem pendingItem;
    /**
     * Running fetch, kept so that the progress dialog's cancel and onDestroy can cancel it; each
     * completion path sets it back to null.
     */
    TrackInfoTask metadataTask;
    /**
     * isNewBadHtml compares this with an item's uri, and a live item whose uri equals it skips the
     * metadata request. Being volatile, a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand,
     * rather than one built in place. In that case the playlist is loaded, expanded and saved
     * through that service.
     */
    private boolean playlistExpandable;
    // autoplay after the playlist has been loaded
    private boolean autoPlayPending;
    /**
     * Set when the framework retains a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Menu entry whose action view is expanded while an expand runs. It is null when the menu has
     * no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the menu existed, so that onCreateOptionsMenu
     * can start it later.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh menu entry is kept at all; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    // whether we're showing track info or not
    boolean showingTrackInfo;
    
    /**
     * Playlist shown in the list. After onServiceConnected adopts the service's instance, it can
     * be the very object the audio service holds.
     */
    private Playlist playlist;
    
    private AudioCacheController cacheConnectionTask;
    // Controls and their state
    private SeekBar seekBar;
    /**
     * These views are looked up lazily with findViewById whenever null; onStop nulls
     * trackTitleView and seekBar so that the next lookup finds the current views.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Callbacks for permissions
    private int pendingPermissionType = -1;
    /**
     * Row index waiting on a permission. Together with pendingPermissionType, -1 means nothing is
     * pending, and every permission path resets both fields.
     */
    private int pendingPermissionTrack = -1;
    
    /**
     * Replaced in onStart with the stored player mode preference, just before binding.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * One toast reused by showToast, so that repeated mode changes update a single toast.
     */
    private Toast toast = null;

    /**
     * White at alpha 0xdf until applyToolbarTheme sets real values; the Alt colour is the one
     * chosen to contrast with the text colour.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarTextColorAlt = 0xdfffffff;
    
    // service binding
    private boolean serviceBound = false;
    /**
     * Set from bindService until onStop, so that onStart does not bind a second time while a
     * connection is pending.
     */
    private boolean serviceBinding = false;
    // ringtone permissions
    private boolean ringtoneAllowed = false;
    /**
     * Together with ringtoneAllowed, these gate the sound entries of the context menu and their
     * handlers; all three start false.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    // share permissions
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareVisible = true;
    // time current view periodic blink
    private boolean timeVisible = false;
    /**
     * Created on the thread that builds the activity; task callbacks and dialog removal are posted
     * to it so they run on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Screen rotation, read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    // remember if we need to autoplay a specific track
    private int autoPlayTrack = -1;

	/**
	 * Runs when the audio service binds. It syncs the controls, resumes the paused blink,
	 * reconciles this screen's playlist with the service's, and performs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
    {
		@Override
    	public final void onServiceConnected(ComponentName name, IBinder service)
    	{
	    	// The binder hands over the service through serviceRef; the null checks on
	    	// audioService below cover a null result.
	    	audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			updatePlaybackUi();
			// A paused track of this same playlist restarts the blinking time display.
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (progressTask != null)
						progressTask.start();
				}
			}
			
			if (playlist != null && audioService != null)
			{
    			Playlist servicePlaylist = audioService.getPlaylist();
    			if (servicePlaylist != null && servicePlaylist.size() != 0)
    			{
	    			// isSameAs returning true means the service already holds this playlist. The
	    			// screen then adopts the service's instance and points the adapter at it, so
	    			// both sides share one object.
	    			boolean changed = playlist.isSameAs(servicePlaylist);
    				if (changed)
    				{
    					playlist = servicePlaylist;
    					audioService.playerType = 3;
    		    		audioService.setAutoPlay(false);
    		    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    		    		if (adapter != null)
    		    			adapter.setPlaylist(servicePlaylist);
    				}
    			}
    			else
    			{
    				// The service has no playlist or an empty one, so it receives this screen's
    				// playlist.
    				audioService.setPlaylist(playlist);
					audioService.playerType = 3;
    				audioService.setAutoPlay(false);
    			}
				// An explicit track from the launching intent takes priority over the generic
				// autoplay flag and clears both.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
	    		// Generic autoplay starts from the first row.
	    		if (autoPlayPending)
				{
	    			playTrack(0);
	    			autoPlayPending = false;
				}
			}
        }
     
		@Override
        public final void onServiceDisconnected(ComponentName name)
        {
	    	// Only the flag is cleared here; audioService keeps its reference until onDestroy.
	    	serviceBound = false;
        }
    };
    
	private ServiceConnection cacheConnection = new ServiceConnection()
    {
		@Override
    	public final void onServiceConnected(ComponentName name, IBinder service)
    	{
	    	// Selects the shared cache file first, then passes this screen's own cache file to
	    	// mergeAndDeleteCache.
	    	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
	    	cacheBound = true;
	    	cacheService.selectCache("audio_cache.dat");
	    	cacheService.mergeAndDeleteCache("Radio264757_cache.dat");
        }
     
		@Override
        public final void onServiceDisconnected(ComponentName name)
        {
	    	cacheBound = false;
	    	cacheConnectionTask = null;
        }
    };

	// blinks the current time while playback is paused
	private BlinkController progressTask = new BlinkController(new Runnable()
	{
		// Each run flips timeCurrentView between visible and invisible, so repeated runs make the
		// time blink. The Playing, Preparing and Stopped states stop the controller and force the
		// view visible again.
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				if (timeVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

    /**
     * Refreshes the seek bar and time text from the service. It reposts itself one second later
     * only while the service is playing, so it stops on its own once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
				return;
			
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				// A position of -1 means the service has none; the bar is still set to it and the
				// text shows 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
    			if (audioService.isPlaying())
    				seekBar.postDelayed(progressUpdater, 1000L);
				return;
			}
			// Without a seek bar only the time text changes, and the one-second repost goes
			// through timeCurrentView instead.
			int position = audioService.getPosition();
			if (position != -1)
				setCurrentTimeText(TimeFormatter.format(position));
			else
				setCurrentTimeText("0:00");
			if (audioService.isPlaying())
				timeCurrentView.postDelayed(progressUpdater, 1000L);
		}
	};
    
    /**
     * Registered in onStart for the ringtone service's set and error broadcasts, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
    		if (!"com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET".equals(action))
    			"com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR".equals(action);
    	}
    }

    /**
     * Turns playlist manager broadcasts into calls: loaded, not loaded (which triggers an expand)
     * and expanded. An ERROR broadcast ends the refresh animation only when its status extra is
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
    		if ("com.mivorio.dev889414.app1043743.Radio264757.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    			onPlaylistLoaded();
    		else if ("com.mivorio.dev889414.app1043743.Radio264757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    			onPlaylistNotLoaded();
    		else if ("com.mivorio.dev889414.app1043743.Radio264757.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    			onPlaylistExpanded();
    		else if (!"com.mivorio.dev889414.app1043743.Radio264757.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
    				&& "com.mivorio.dev889414.app1043743.Radio264757.PlaylistManager.broadcast.ERROR".equals(action))
    		{
    			String statusName = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS");
    			if (statusName != null)
    			{
    				// valueOf needs the exact enum name sent in the extra; an unknown name throws
    				// IllegalArgumentException.
    				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
    				switch (status)
    				{
    				case ERROR_SAVING:
    				case ERROR_LOADING:
    		    		break;
    				case ERROR_EXPANDING:
						onExpandPlaylistError();
    					break;
    				default:
    					break;
    				}
    			}
    		}
    	}
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    	}
    }
    
    // Service for integrating activity with music service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
    		// While the service plays a different playlist, every broadcast is ignored, so
    		// playback started from another screen never changes these controls.
    		if (!isPlayingThisPlaylist())
    			return;
    		
    		if ("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED".equals(action))
    		{
    			String stateName = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.STATE");
    			intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 0);
    			// The state extra must hold a PlaybackState name; a missing extra makes valueOf
    			// throw.
    			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
    			switch (state)
    			{
				// A new track is being prepared: show its title and the pause button, stop any
				// blink, and reset the time and seek bar to zero.
				case Preparing:
	    			if (audioService != null)
	    				setTrackTitle(audioService.getNowPlayingText());
	    			updateControlVisibility(true);
	    			if (progressTask != null)
					{
	    				if (timeCurrentView != null)
						{
	    					progressTask.stop();
	    					timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
	    			if (seekBar != null)
	    				seekBar.setProgress(0);
	    			setCurrentTimeText("0:00");
					break;
				// On stop, the seek bar is found again if onStop cleared it, progress resets, and
				// the play button shows. The title is blanked unless it already shows the no-track
				// text.
				case Stopped:
	    			if (seekBar == null)
	    				seekBar = findViewById(R.id.seekbar);
	    			if (seekBar != null)
	    				seekBar.setProgress(0);
	    			setCurrentTimeText("0:00");
	    			updateControlVisibility(false);
	    			if (progressTask != null)
					{
	    				if (timeCurrentView != null)
						{
	    					progressTask.stop();
	    					timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
	    			if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	    				setTrackTitle("");
					break;
				// Playing refreshes the title and time, which schedules progressUpdater, and makes
				// the time text solid again.
				case Playing:
					updatePlaybackUi();
					updateControlVisibility(true);
	    			if (progressTask != null)
					{
	    				if (timeCurrentView != null)
						{
	    					progressTask.stop();
	    					timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;
				// Paused shows the play button and starts the time blink.
				case Paused:
					updateControlVisibility(false);
	    			if (progressTask != null)
					{
	    				progressTask.start();
					}
					break;
				default:
					break;
    			}
	    		// Rows are redrawn after every state change, whichever state it was.
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null)
	    			adapter.notifyDataSetChanged();
    		}
    		else if ("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED".equals(action))
    		{
    			// A seek moves the bar and the time text together; without a bar only the text
    			// changes.
    			if (seekBar != null)
    			{
    				int seekPosition = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(seekPosition);
    				setCurrentTimeText(TimeFormatter.format(seekPosition));
    			}
    			else
    			{
    				int seekPosition = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
    				setCurrentTimeText(TimeFormatter.format(seekPosition));
    			}
    		}
    		else if ("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
    		{
    			// An empty text falls back to the no-track string. While the service is stopped, a
    			// real text is blanked if something other than no-track is already shown.
    			String status = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.NOW_PLAYING_TEXT");
    			if (status == null || status.length() == 0)
    				status = getString(R.string.no_track);
    			else if (audioService != null)
    			{
    				if (audioService.getState() == AudioService.PlaybackState.Stopped)
    				{
       					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
       						status = "";
    				}
    			}
    			setTrackTitle(status);
    		}
    		else if (!"com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED".equals(action)
    				&& "com.mivorio.dev889414.app1043743.broadcast.ERROR".equals(action))
    		{
	    		// TRACK_CHANGED passes the filter but changes nothing here; an ERROR broadcast
	    		// shows its message in the title area when one is present.
	    		String error = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.ERROR_MESSAGE");
	    		if (error != null)
	    			setTrackTitle(error);
    		}
    	}
    }
    
    /**
     * Runs the storage-permission step of setting a sound. The pending fields hold the request
     * across the system dialog, and ringtoneType (1, 2 or 3) doubles as the request code that
     * onRequestPermissionsResult maps back. When the permission is already granted, the sound is
     * set at once and the pending state is cleared.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex)
    {
    	pendingPermissionType = ringtoneType;
    	pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, the explanation dialog comes first. Only OK
            // continues to the system request; Cancel or dismissing the dialog clears the pending
            // state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
            	String permissionExplanation = getString(R.string.file_save_permission_request);
            	showChoiceDialog(permissionExplanation,
            		new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int id)
            			{
            	        	switch (id)
            	    		{
            	    		case DialogInterface.BUTTON_POSITIVE:
            	                ActivityCompat.requestPermissions(Radio264757.this,
            	                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            	                        pendingPermissionType);
            	                break;
            	    		default:
        	        	    	pendingPermissionType = -1;
        	        	    	pendingPermissionTrack = -1;
            	    			break;
            	    		}
            	        }
            		},
            		new DialogInterface.OnCancelListener() {
            			@Override
            			public void onCancel(DialogInterface dialog) {
        	        	    pendingPermissionType = -1;
        	        	    pendingPermissionTrack = -1;
            			}
            		});
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
        	// request codes 1, 2, 3 map to ringtone types 1, 2, 4
        	switch (ringtoneType)
        	{
        	case 1:
        		setRingtoneFromItem(trackIndex, 1);
        		break;
        	case 2:
        		setRingtoneFromItem(trackIndex, 2);
        		break;
        	case 3:
        		setRingtoneFromItem(trackIndex, 4);
        		break;
        	default:
        		break;
        	}
	    	pendingPermissionType = -1;
	    	pendingPermissionTrack = -1;
        }
    }

    /**
     * Checks the preconditions in order and shows a toast for the first that fails: storage
     * mounted, a playlist, a valid index, an item that is not a live stream, and a phone radio for
     * type 1. Only when all of them pass is SetRingtoneService started with the item, the playlist
     * folder and the type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType)
    {
    	boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    	if (isExternalStorageAvailable)
    	{
        	if (playlist != null)
        	{
        		AudioItem item = null;
        		// An invalid index leaves item null, which gives the could-not-get-item toast
        		// instead of an exception.
        		if (playlist.isValidIndex(trackIndex))
        			item = playlist.getItem(trackIndex);
	    		if (item != null)
	    		{
	    	    	if (item.source.isLive())
	    			{
	    				// getRingtoneTypeName throws for any type other than 1, 2 or 4, so callers
	    				// must pass the mapped type, not the request code.
	    				String ringtoneName = getRingtoneTypeName(ringtoneType);
	    				Toast.makeText(this,
	    	    				getString(R.string.unable_to_set_live_stream, ringtoneName),
	    	    	        	Toast.LENGTH_LONG).show();
	    			}
	    			else if (!hasTelephony() && ringtoneType == 1)
	    			{
	    				Toast.makeText(this,
	    	    				R.string.unable_to_set_ringtone_on_wifi,
	    	    	        	Toast.LENGTH_LONG).show();
	    			}
    				else
    				{
    					Intent intent = new Intent(this, SetRingtoneService.class);
    					intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_ITEM", item);
    					intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    					intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    					startService(intent);
    				}
	    		}
	    		else
	    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        	}
        	else
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	}
    	else
    	{
    		String ringtoneName = getRingtoneTypeName(ringtoneType);
    		Toast.makeText(this,
    				getString(R.string.unable_to_set_no_external_storage, ringtoneName),
    	        	Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Asks the playlist manager to load the saved playlist file, using maxAgeMilliSecs as the age
     * limit. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
    	Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264757.PlaylistManager.action.LOAD", (Uri)null, this, Radio264757_PlaylistManager.class);
    	String filename = "Radio264757_playlist.json";
    	intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    	startService(intent);
    }

    /**
     * Completes a live-stream info request, which can be called from a task callback, so the work
     * is posted to uiHandler. It clears the pending fetch, closes the progress dialog, fills the
     * info fields, and shows the info dialog, whose views onPrepareDialog then fills.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
    	metadataTask = null;
    	pendingItem = null;
    	if (uiHandler != null)
    	{
	    	uiHandler.post(new Runnable() {
	    		@Override
	  		    public final void run()
	  		    {
	  				removeDialog(Dialog_Progress);
	
    				String shoutcast;
    				// Both null and the StreamInfo.empty() value count as no metadata, giving the
    				// plain title and no statistics.
    				if (info != null && info != StreamInfo.empty())
    				{
    					String newline = System.getProperty("line.separator");
        				// Example: item title Morning Mix and stream title Live Now give Morning
        				// Mix, a blank line, then Live Now.
        				if (info.getTitle().length() > 0)
        					trackInfoTitle = item.title + newline + newline + info.getTitle();
        				else
        					trackInfoTitle = item.title;

        				// Builds five lines: online or offline from status, current and unique
        				// listeners, peak listeners, maximum listeners, and bitrate, each
        				// formatted by its string resource.
        				shoutcast = getString(info.status != 0 ?
        						R.string.metadata_status_online : R.string.metadata_status_offline)
        						+ newline
    				    	     + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
    				    	     + newline
    				    	     + getString(R.string.metadata_peak_listeners, info.peakListeners)
    				    	     + newline
    				    	     + getString(R.string.metadata_max_listeners, info.maxListeners)
    				    	     + newline
    				    	     + getString(R.string.metadata_bitrate, info.bitrate);
    				}
    				else
    				{
   						trackInfoTitle = item.title;
   						shoutcast = "";
    				}
    				trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// New info always starts scrolled to the top; only a restored dialog uses a
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
    				showDialog(Dialog_TrackInfo);
    				isNewBadHtml(item.uri);
	  		    }
	    	});
    	}
    }
    
    /**
     * OK and Cancel share one listener, which tells them apart by button id. A back press or an
     * outside tap goes to cancelListener instead.
     */
    private void showChoiceDialog(String message,
    	DialogInterface.OnClickListener listener,
    	DialogInterface.OnCancelListener cancelListener)
    {
    	new android.support.v7.app.AlertDialog.Builder(this)
    	   .setMessage(message)
    	   .setPositiveButton(android.R.string.ok, listener)
    	   .setNegativeButton(android.R.string.cancel, listener)
    	   .setOnCancelListener(cancelListener)
    	   .create()
    	   .show();
    }

    /**
     * When refresh is true and the service is on this playlist, pause shows and play hides; in
     * every other case play shows and pause hides. The buttons are looked up lazily.
     */
    private void updateControlVisibility(boolean refresh)
    {
    	boolean isPlayingThis = refresh && isPlayingThisPlaylist();
    	
    	if (playButton == null)
    		playButton = findViewById(R.id.play);
    	if (playButton != null)
    	{
	    	if (isPlayingThis)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
    	}
    	
    	if (pauseButton == null)
    		pauseButton = findViewById(R.id.pause);
    	if (pauseButton != null)
    	{
	    	if (isPlayingThis)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
    	}
    }
    
    /**
     * True for any non-null uri that differs from lastBadHtml; null never counts as new.
     */
    private boolean isNewBadHtml(String html)
    {
    	return html != null && !html.equals(lastBadHtml);
    }

	/**
	 * Explains why settings access is needed, then on OK opens the system write-settings screen
	 * for this package with request code 50. On return, onActivityResult checks the grant and
	 * continues with requestRingtonePermission using the pending fields set here.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex)
	{
    	pendingPermissionType = ringtoneType;
    	pendingPermissionTrack = trackIndex;
		String permissionExplanation = getString(R.string.write_settings_permission_request);
    	showChoiceDialog(permissionExplanation,
    		new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int id)
    			{
    	        	switch (id)
    	    		{
    	    		case DialogInterface.BUTTON_POSITIVE:
    	    			{
    	                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    	                    intent.setData(Uri.parse("package:com.mivorio.dev889414.app1043743"));
    	                    startActivityForResult(intent, 50);
    	    			}
    	                break;
    	    		default:
	        	    	pendingPermissionType = -1;
	        	    	pendingPermissionTrack = -1;
    	    			break;
    	    		}
    	        }
    		},
    		new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialog) {
	        	    pendingPermissionType = -1;
	        	    pendingPermissionTrack = -1;
    			}
    		});
	}

    /**
     * Null or empty messages are ignored; otherwise the shared toast takes the new text.
     */
    private void showToast(String message)
    {
		if (message == null || message.length() <= 0)
			return;
		
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);	
		if (toast != null)
		{
	        toast.setText(message);
	        toast.show();
		}
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
    	String activityTitle = getString(R.string.Radio264757_activity_title);
    	return activityTitle;
    }
    
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
    
	@Override
	public String[] getParentClassNamesArray()
	{
		String[] array = getResources().getStringArray(R.array.activity_000_classes);
		return array;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
    /**
     * Picks the toolbar text colour and tints the control icons and texts with it. -1 means no
     * swatch colour, so the theme's toolbar text colour is used, and the previous colour is kept
     * when the theme lacks that attribute. The Alt colour starts equal to the text colour and is
     * replaced by the theme's accent colour for it.
     */
    private void applyToolbarTheme(int swatchTextColor)
	{
    	if (swatchTextColor == -1)
    	{
		    int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		    if (toolbarTheme != 0)
		    {
		    	Context themeColor = ThemeUtils.getThemedContext(this, toolbarTheme);
		    	int textColor = ThemeUtils.getTextColor(themeColor);
		    	toolbarTextColor = textColor;
		    }
    	}
    	else
    	{
    		toolbarTextColor = swatchTextColor;
    	}
    	// make a color that provides contrast against the text color
    	toolbarTextColorAlt = toolbarTextColor;
	    int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
	    if (toolbarTheme != 0)
	    {
	    	Context themeColor = ThemeUtils.getThemedContext(this, toolbarTheme);
	    	int altTextColor = ThemeUtils.getAccentColor(themeColor, toolbarTextColor);
	    	toolbarTextColorAlt = altTextColor;
	    }
	    
    	ImageView playView = findViewById(R.id.play);
    	if (playView != null)
    		playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

    	ImageView pauseView = findViewById(R.id.pause);
    	if (pauseView != null)
    		pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

    	TextView textView = findViewById(R.id.track_title);
    	if (textView != null)
    		textView.setTextColor(toolbarTextColor);

    	TextView timeView = findViewById(R.id.time_current);
    	if (timeView != null)
    		timeView.setTextColor(toolbarTextColor);

    	ImageView stopView = findViewById(R.id.stop);
    	if (stopView != null)
    		stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}
    
    /**
     * The time view is found lazily; if the layout has no such view the text is dropped.
     */
    private void setCurrentTimeText(String time)
    {
		if (timeCurrentView == null)
			timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
    }

    /**
     * Moves the playlist's current index, then takes the row item from the adapter. With no
     * adapter, no item or no service, nothing starts; otherwise the service receives the playlist
     * and a play request for the index, and then binds if not bound or refreshes the controls at
     * once.
     */
    private void playTrack(int trackIndex)
    {
    	if (playlist != null)
    		playlist.setCurrentIndex(trackIndex);
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
    	if (item != null)
    	{
    		if (audioService != null)
    		{
    			audioService.setPlaylist(playlist);
    			audioService.playerType = 3;
    			audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    			intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", trackIndex);
    			startService(intent);
    			// so updatePlaybackUi picks up the new track title
    			trackTitleView = null;
    			if (!serviceBound)
    			{
    				serviceBinding = true;
    				// Binding with the play intent lets onServiceConnected finish the UI update
    				// when the connection arrives.
    				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    			}
    			else
    			{	
    				updatePlaybackUi();
    			}
    		}
    	}
    }
    
    /**
     * statusText records the text even when there is no title view to show it.
     */
    private void setTrackTitle(String title)
    {
    	statusText = title;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
    }
    
    /**
     * Maps the sound types 1, 2 and 4 to their display names, which are inserted into error
     * toasts.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
    	int resId;
    	switch (ringtoneType)
    	{
    	case 1:
    		resId = R.string.ringtone;
    		break;
    	case 2:
    		resId = R.string.notification_sound;
    		break;
    	case 4:
    		resId = R.string.alarm_sound;
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	String ringtoneName = getString(resId);
    	return ringtoneName;
    }

    /**
     * Reconciles cache entries with the playlist off the main thread and returns whether any entry
     * changed; onPostExecute then redraws the rows. It reaches the activity only through its radio
     * field.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
    	Radio264757 radio;
		
		@Override
	    protected final Boolean doInBackground(Void... params)
		{
			boolean changed = false;
			Playlist playlist = radio.playlist;
			if (playlist != null && radio.cacheService != null)
			{
				// Without cache permission, a pinned or downloaded entry always counts as not
				// cached, whether or not its file exists.
				boolean autoDownloadAllowed = NetworkUtils.isCacheAllowed();
				boolean downloadQueuedAllowed = NetworkUtils.isDownloadAllowed();
				if (radio.audioService != null)
				{
					// When the service plays another playlist, the playing item is
					// AudioItem.empty(), so isPlayingItem is false for every row.
					boolean isPlayingThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem playingItem = isPlayingThisPlaylist ?
							radio.audioService.getCurrentItem() : AudioItem.empty();
					int listCount = radio.playlist.size();
					for (int count = 0; count < listCount && !isCancelled(); count++)
					{
						AudioItem item = radio.playlist.getItem(count);
						if (item != null)
						{
							String fromUri = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
							if (radio.cacheService.hasCacheEntry(fromUri))
							{
								CacheItem entry = radio.cacheService.getCacheItem(fromUri);
								// A pinned entry stays pinned only while caching is allowed and
								// its file name is non-empty and exists on disk; otherwise it is
								// unpinned.
								if (entry.pinned)
								{
									boolean cached = autoDownloadAllowed &&
											(radio.cacheService != null && entry.fileName != null && entry.fileName.length() > 0
											&& new File(radio.cacheService.getCachePath(entry.fileName)).exists());
									if (!cached)
									{
										radio.cacheService.setPinned(fromUri, false);
										changed = true;
									}
								}
								else if (entry.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded entry is pinned when its file is usable, or
									// reset to NONE otherwise; either way the list counts as
									// changed.
									boolean cached = autoDownloadAllowed &&
											(radio.cacheService != null && entry.fileName != null && entry.fileName.length() > 0
											&& new File(radio.cacheService.getCachePath(entry.fileName)).exists());
									if (cached)
										radio.cacheService.setPinned(fromUri, true);
									else
										radio.cacheService.updateStatus(fromUri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState state = entry.state;
								// Queued entries start downloading when downloads are allowed,
								// skipping items that are not downloadable and live streams.
								if (downloadQueuedAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLive())
										radio.cacheService.download(item.uri);
								}
								else
								{
									// An entry still marked PLAYING or STREAMING that is not the
									// service's current item of this playlist is set to STOPPED.
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									{
										if (!isPlayingThisPlaylist || !isPlayingItem)
										{
											radio.cacheService.updateStatus(fromUri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The playing row is marked STREAMING or PLAYING while the service
							// plays, and PAUSED while it is paused.
							if (isPlayingThisPlaylist && isPlayingItem)
							{
								if (radio.audioService.isPlaying())
								{
									radio.cacheService.updateStatus(fromUri,
											radio.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (radio.audioService.isPaused())
								{
									radio.cacheService.updateStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service only the pin and downloaded states are reconciled;
					// changed is set only when an entry is unpinned, pinned or reset to NONE.
					int listCount = radio.playlist.size();
					for (int count = 0; count < listCount && !isCancelled(); count++)
					{
						AudioItem item = radio.playlist.getItem(count);
						if (item != null)
						{
							String fromUri = item.uri;
							if (radio.cacheService.hasCacheEntry(fromUri))
							{
								CacheItem entry = radio.cacheService.getCacheItem(fromUri);
								if (entry.pinned)
								{
									boolean cached = autoDownloadAllowed &&
											(radio.cacheService != null && entry.fileName != null && entry.fileName.length() > 0
											&& new File(radio.cacheService.getCachePath(entry.fileName)).exists());
									if (cached)
										continue;
									radio.cacheService.setPinned(fromUri, false);
								}
								else
								{
									if (entry.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									boolean cached = autoDownloadAllowed &&
											(radio.cacheService != null && entry.fileName != null && entry.fileName.length() > 0
											&& new File(radio.cacheService.getCachePath(entry.fileName)).exists());
									if (cached)
										radio.cacheService.setPinned(fromUri, true);
									else
										radio.cacheService.updateStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (radio.playlist != null)
			{
				AudioCacheService service = radio.cacheService;
			}
			Boolean result = new Boolean(changed);
			return result;
		}
		
		@Override
	    protected final void onPostExecute(Boolean isChanged)
		{
			// Cancelled runs and runs that changed nothing leave the list alone.
			if (!isCancelled() && isChanged.booleanValue() && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		@Override
	    protected final void onCancelled()
		{
		}
    }
    
    /**
     * Gives radio_event, the lowercased screen type plus a suffix.
     */
    private static String getEventName()
    {
    	String eventName = "Radio".toLowerCase() + "_event";
    	return eventName;
    }
    
    // ***** Play Commands *****
    @Override
    public final void onItemClick(int position)
    {
    	if (position < 0)
    		return;
    	
		playTrack(position);
    	getEventName();
    	getActivityTitleForAnalytics();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	// On return from the write-settings screen, continue to the storage step only if access is
    	// now granted and a request is still pending; otherwise forget the request.
    	if (requestCode == 50)
    	{
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                	requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
            }
            else
            {
            	pendingPermissionType = -1;
            	pendingPermissionTrack = -1;
            }
    	}
    	super.onActivityResult(requestCode, resultCode, data);
	}

    // ***** Context Menu *****
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
		// Each item's id is the row position and its group selects the command, as set up in
		// onCreateItemContextMenu; an id of -1 belongs to no row.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		
		switch (item.getGroupId())
		{
		// Only sets pendingItem and shows the progress dialog; the fetch itself starts in
		// onPrepareDialog.
		case 6: // track info
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null)
				{
					trackItem.source.isLive();
					pendingItem = trackItem;
					showDialog(Dialog_Progress);
				}
			}
			break;
		// Each sound entry first makes sure system settings may be written, then passes through
		// the storage permission. The number passed is a request code, and 3 later becomes alarm
		// type 4.
		case 1: // ringtone
			if (ringtoneAllowed)
			{
		        if (canWriteSettings())
		        	requestRingtonePermission(1, position);
		        else
		        	requestWriteSettingsPermission(1, position);
				return true;
			}
			break;
		case 2: // notification
			if (notificationAllowed)
			{
		        if (canWriteSettings())
		        	requestRingtonePermission(2, position);
		        else
		        	requestWriteSettingsPermission(2, position);
				return true;
			}
			break;
		case 3: // alarm
			if (alarmAllowed)
			{
		        if (canWriteSettings())
		        	requestRingtonePermission(3, position);
		        else
		        	requestWriteSettingsPermission(3, position);
				return true;
			}
			break;
		// Shares the row as plain text, falling back to a listening-to message with the app name
		// when the row's text is empty.
		case 4: // share
			if (shareAllowed)
			{
				Intent intent = null;
				if (playlist != null)
		    	{
		    		AudioItem playItem = playlist.getItem(position);
		    		if (playItem != null)
		    		{
		    			String text = getListeningText(playItem);
		    			if (text.length() == 0)
		    				text = getString(R.string.listening_to, AppNameResolver.resolve(this, accentColor));
		    			intent = new Intent(Intent.ACTION_SEND);
		    			intent.setType("text/plain");
		    			intent.putExtra(Intent.EXTRA_TEXT, text);
		    		}
		    		else
		    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	}
		    	else
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
				{
			    	startActivity(intent);
					return true;
				}
			}
			break;
	    // Builds a play intent for this row with a reload intent for the saved playlist file
	    // attached, wraps it in a PendingIntent, and hands it to the cache together with the
	    // autoplay flag.
	    case 11: // download and play
	    	{
			    if (playlist != null)
			    {
			    	AudioItem trackItem = playlist.getItem(position);
			    	if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive())
			    	{
			    		// Request codes for the play and reload PendingIntents come from
			    		// IdGenerator.next().
			    		int notificationId = IdGenerator.next();
			    		Playlist notificationPlaylist = playlist;
			    		String title = trackItem.title;
			    		
			    		Intent intent = new Intent("com.mivorio.dev889414.app1043743.audio.action.PLAY", (Uri)null, this, AudioService.class);
			    		intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", position);
			    		intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
			    		if (notificationPlaylist != null)
			    			intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_ID", notificationPlaylist.id);
			    		intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_MANAGER_PREFIX",
			    				Radio264757_PlaylistManager.getActionPrefix());
			    		if (title != null && !title.isEmpty())
			    			intent.putExtra("com.mivorio.dev889414.app1043743.extra.TITLE", title);
		    			Intent loadIntent = Radio264757_PlaylistManager.createLoadIntent(this, "Radio264757_playlist.json");
		    			intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_LOAD_INTENT",
		    					PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
	
			    		PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, intent, 0);
			    		if (pendingIntent == null)
			    		{
			    			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			    			return true;
			    		}
			    		// With a bound cache service the call is made directly; otherwise a
			    		// DOWNLOAD intent starts the cache service with the same uri, autoplay
			    		// flag and PendingIntent.
			    		if (cacheService != null)
				    		cacheService.startDownload(trackItem.uri, false, true, pendingIntent);
			    		else
			    		{
					    	Intent cacheIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD", (Uri)null, getApplicationContext(), AudioCacheService.class);
					    	cacheIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", trackItem.uri);
					    	cacheIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", true);
					    	cacheIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY_INTENT", pendingIntent);
			    			startService(cacheIntent);
			    		}
			    		
			    		getEventName();
			    		getActivityTitleForAnalytics();
			    	}
			    }
	    	}
			break;
	    // Same download path as above, but without autoplay or a play intent.
	    case 12: // download only
	    	{
			    if (playlist != null)
			    {
			    	AudioItem trackItem = playlist.getItem(position);
			    	if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive())
			    	{
			    		if (cacheService != null)
			    			cacheService.download(trackItem.uri);
			    		else
			    		{
					    	Intent cacheIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD", (Uri)null, getApplicationContext(), AudioCacheService.class);
					    	cacheIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", trackItem.uri);
					    	cacheIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", false);
			    			startService(cacheIntent);
			    		}
			    	}
			    }
	    	}
			break;
	    // Cancelling only works through a bound cache service.
	    case 13: // cancel download
	    	if (playlist != null && cacheService != null)
	    	{
		    	AudioItem trackItem = playlist.getItem(position);
		    	if (trackItem != null)
		    		cacheService.cancelDownload(trackItem.uri);
	    	}
	    	break;
		// Groups 14 and 15 both play the row.
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the row is the service's current track in this same
		// playlist.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
	    	{
	    		audioService.playerType = 3;
	    		audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    	startService(intent);
	    	}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
	    	{
	    		audioService.playerType = 3;
	    		audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    	startService(intent);
	    	}
			break;
		// Resets the row's saved progress to 0. For the current track the service position is
		// reset as well; otherwise only the cache progress is reset, and only with a bound cache
		// service. Rows are redrawn when anything was reset.
		case 18:
			if (audioService != null && playlist != null)
	    	{
	    		boolean isStopServiceNeeded = false;
	    		if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
	    		{
    	    		audioService.playerType = 3;
    	    		audioService.setAutoPlay(false);
    	    		audioService.resetPosition();
	    			if (cacheService != null)
		    		   	cacheService.updateProgress(playlist.getUri(position), 0);
    	    		isStopServiceNeeded = true;
	    		}
    			else if (cacheService != null)
    			{
	    			cacheService.updateProgress(playlist.getUri(position), 0);
	    			isStopServiceNeeded = true;
    			}
	    		if (isStopServiceNeeded)
	    		{
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null)
	    				adapter.notifyDataSetChanged();
	    		}
	    	}
			break;
	    // Deletes the row's cached file, either directly or through a DELETE intent to the cache
	    // service.
	    case 19: // delete
	    	{
			    if (playlist != null)
			    {
			    	AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null)
					{
						if (cacheService != null)
							cacheService.deleteCache(trackItem.uri);
						else
						{
						   	Intent delIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DELETE", (Uri)null, getApplicationContext(), AudioCacheService.class);
					    	delIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", trackItem.uri);
			    			startService(delIntent);
						}
					}
			    }
	    	}
			break;
		default:
			return super.onContextItemSelected(item);
	    }
	    return true;
    }

	/**
	 * Builds a row's menu: track info when the item exists, then the sound and share entries the
	 * flags allow, where ringtone also needs a phone radio. Every item's id is the row position,
	 * which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
    	if (playlist == null)
    		return;
    	if (!playlist.isValidIndex(position))
    		return;
    	
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
    	
		// device feature + setting
		if (ringtoneAllowed && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}
	
	/**
	 * Builds a listening-to message from the title, with artist, album and year in brackets where
	 * present, plus the uri for remote items; an item with no title uses its uri. Example: title
	 * Song, artist Band and year 1999 give Song (Band, 1999), and a remote item adds a space and
	 * its uri.
	 */
	private String getListeningText(AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.isRemote())
				{
					String info = title;
					if (info.length() > 0)
						info += " ";
					String url = item.uri;
					info += url;
					title = info;
				}
				message = title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					message = item.uri;
			}
		}
		// Even with no title or uri, the result is the listening-to string wrapped around an empty
		// text.
		message = getString(R.string.listening_to, message);
		return message;
	}

	// ***** Permissions *****
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
        // Request codes 1, 2 and 3 come from requestRingtonePermission, with 3 setting an alarm
        // sound (type 4), and other codes go to the superclass. Pending state is cleared whatever
        // the outcome.
        switch (requestCode)
        {
	        case 1:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            	setRingtoneFromItem(pendingPermissionTrack, 1);
	            break;
	        case 2:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            	setRingtoneFromItem(pendingPermissionTrack, 2);
	            break;
	        case 3:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            	setRingtoneFromItem(pendingPermissionTrack, 4);
	            break;
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

	/**
	 * Before API 23, writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings()
	{
        if (Build.VERSION.SDK_INT >= 23)
        	return Settings.System.canWrite(this);
        return true;
	}
	
	private boolean hasTelephony()
	{
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means there
        // is no phone radio.
        boolean hasTelephony = telephonyManager == null ||
        		telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
	}

	// ***** Activity Lifecycle *****
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
		if (v == null)
			return;
		
    	int viewId = v.getId();
		// Play starts the playlist's current index, or 0 when there is no playlist.
		if (viewId == R.id.play)
    	{
    		if (audioService != null)
    		{
    			audioService.setPlaylist(playlist);
	    		audioService.playerType = 3;
	    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    			intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX",
    					playlist != null ? playlist.getCurrentIndex() : 0);
    			intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
    			startService(intent);

    			getEventName();
    	    	getActivityTitleForAnalytics();
    		}
    	}
    	else if (viewId == R.id.pause)
    	{
    		if (audioService != null)
    		{
    			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    			startService(intent);
    		}
    	}
    	else if (viewId == R.id.stop)
    	{
    		if (audioService != null)
    		{
    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
       	    	startService(intent);
    		}
    	}
    	else if (viewId == R.id.prev)
    	{
    		// When the service plays this playlist, prev and next are sent to it; otherwise only
    		// the playlist's current index moves and the rows are redrawn.
    		if (isPlayingThisPlaylist())
    		{
    			Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
    	    	startService(intent);
    		}
    		else
    		{
    			if (playlist != null)
    			{
    				playlist.previous();
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null)
    					adapter.notifyDataSetChanged();
    			}
    			else
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	}
    	else if (viewId == R.id.next)
    	{
    		if (isPlayingThisPlaylist())
    		{
    			Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
    	    	startService(intent);
    		}
    		else
    		{
	    		if (playlist != null)
	    		{	    			
	    			playlist.next(Playlist.AddMode.MANUAL);
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
	    		}
	    		else
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	}
    	else if (viewId == R.id.indicator_shuffle)
    	{
        	// Toggles between SEQUENTIAL and SHUFFLE, storing the choice and toasting it.
        	Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    		if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
	        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    		else 
	        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    	}
    	else if (viewId == R.id.indicator_repeat)
    	{
        	// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it starts
        	// from OFF.
        	Playlist.RepeatMode repeatMode = playlist != null ?
        			playlist.repeatMode : Playlist.RepeatMode.OFF;
        	switch (repeatMode)
            {
        	case OFF:
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        		break;
        	case ONE_TRACK:
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            	break;
        	case ALL_TRACKS:
            	setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            	break;
        	default:
        		break;
            }
    	}
    }
    
    /**
     * Sets up the controls and list, restores saved info and control state, then obtains the
     * playlist. An expandable playlist is loaded through the manager and arrives later by
     * broadcast, while a fixed one is built from the resource arrays at once. If the manager is
     * already busy, it only notes whether refresh is needed and starts the refresh animation when
     * an expand is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    	broadcastManager = LocalBroadcastManager.getInstance(this);
    	
    	setToolbarTitle(R.string.Radio264757_activity_title);
    	
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
	        // Passing -1 as the inflated id lets the inflated controls keep the id from their own
	        // layout.
	        stub.setLayoutResource(R.layout.radio_controls);
	        stub.setInflatedId(-1);
	        View stubView = stub.inflate();
	        if (stubView == null)
	        	stub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
	    	playButton = findViewById(R.id.play);
		if (playButton != null)
	    	playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
	    	stopButton = findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Guarded by the -1 value, so it is set only once per instance.
        if (accentColor == -1)
			accentColor = AppNameResolver.getAppNameResId(this);

		boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Restore track info state
            wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	// A fetch in progress when state was saved counts as showing track info, so the
        	// playlist below loads regardless of age.
        	if (pendingItem != null)
        		wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore control state
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            	setTrackTitle(statusText);
            // The refresh animation request and whether refresh exists both survive recreation.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore playlist state
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		Intent intent = getIntent();
		if (intent != null)
		{
			// The track to autoplay, -1 when absent, is played once both the service and the
			// playlist are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Starts a load or build only when the manager is not already loading or expanding;
		// otherwise its pending broadcast delivers the playlist.
		if (!Radio264757_PlaylistManager.isLoadingOrExpanding(this))
		{
    		playlistExpandable = Playlist.isExpandable(this, 
            		R.array.Radio264757_track_types, R.array.Radio264757_track_files);
        	if (playlistExpandable)
        	{
        		refreshNeeded = true;
        		long defaultExpirationTimeMilliSecs = 24 * 60 * 60 * 1000; // 24 hours
        		// if showing track info or loading that info, load the playlist regardless of its age
        		long maxAgeMillis = !showingTrackInfo && !wasShowingTrackInfo ? defaultExpirationTimeMilliSecs : 0;
        		loadPlaylist(maxAgeMillis);
        	}
        	else
        	{
    			// A non-expandable playlist is built in place from the track arrays and shown
    			// immediately.
    			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	    	expander.path = "Radio264757/radio_playlist_1043743_889414_264757";
    			expander = expander.addTracks(this, R.array.Radio264757_track_files, R.array.Radio264757_track_titles,
    					R.array.Radio264757_track_descriptions, R.array.Radio264757_track_types);
    	    	expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    	        expander.shuffleMode = getPlaylistMode();
    	        expander.repeatMode = Playlist.RepeatMode.OFF;
    	        expander.ownerClassName = getClass().getName();
    	    	playlist = expander.build();
    	    	refreshPlaylistAdapter();
        	}
		}
		else
		{
			if (savedInstanceState == null)
			{
	    		playlistExpandable = Playlist.isExpandable(this, 
	            		R.array.Radio264757_track_types, R.array.Radio264757_track_files);
	    		refreshNeeded = playlistExpandable;
			}
    		// A running expand restarts the refresh animation, or defers it until the menu exists.
    		if (Radio264757_PlaylistManager.isExpanding(this))
    		{
    			updateRefreshItem();
    		}
		}

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager winMan = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = winMan.getDefaultDisplay();
        if (display != null)
        	displayRotation = display.getRotation();
        
        // -1 makes applyToolbarTheme take the text colour from the theme until a swatch arrives.
        applyToolbarTheme(-1);
    }
    
    /**
     * Each managed dialog is created once, and its content is filled in onPrepareDialog. OK or
     * cancel on the info dialog clears showingTrackInfo, so the dialog is not restored after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case Dialog_TrackInfo:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
            	.setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    	showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    	showingTrackInfo = false;
                    }
                })
                .create();
        case Dialog_Progress: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                    	// Cancelling cancels the running fetch and forgets the item; when there is
                    	// no fetch, the dialog closes without further work.
                    	if (metadataTask != null)
                    	{
                    		metadataTask.cancel(true);
                    		metadataTask = null;
                    		pendingItem = null;
                        	removeDialog(Dialog_Progress);
                    	}
                    }
                });
                return dialog;
            }
        default:
        	return super.onCreateDialog(id);
        }
    }
    
    /**
     * Share becomes an always-visible toolbar icon or is removed. Refresh is kept only when
     * refreshNeeded is set, and its animation starts if one was requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
   	   	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible)
        {
        	MenuItem item = menu.findItem(R.id.share);
        	if (item != null)
        	{
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		if (item != null)
        		{
	    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			item.setIcon(R.drawable.ic_share_black_24dp);
        		}
        	}
        }
        else
        	menu.removeItem(R.id.share);
        if (refreshNeeded)
        {
        	refreshItem = menu.findItem(R.id.refresh);
        	if (refreshPending)
        		updateRefreshItem();
        }
        else
        {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();
	    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy()
    {
    	if (metadataTask != null)
    	{
    		metadataTask.cancel(true);
    		metadataTask = null;
    	}
    	pendingItem = null;
    	audioService = null;
    	super.onDestroy();
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	break;
            case R.id.refresh:
            	// preserve prior position
            	savePlaybackState();
            	expandPlaylist();
            	getEventName();
		    	getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
            	if (playlist != null)
            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            	else
            		handled = false;
            	break;
            case R.id.repeat_mode_off:
            	if (playlist != null)
            	{
                	Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            		setRepeatMode(mode, null);
            	}
            	else
            		handled = false;
            	break;
            case R.id.repeat_mode_single:
            	if (playlist != null)
            	{
                	Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
            		setRepeatMode(mode, null);
            	}
            	else
            		handled = false;
            	break;
            // The share text prefers the service's now-playing text, plus the uri of a remote
            // item. Without a service track it uses the playlist's current item, and finally a
            // message with the app name.
            case R.id.share:
            	{
	            	String message = "";
	            	if (audioService != null && audioService.hasTrack())
	            	{
	            		String title = audioService.getNowPlayingText();
	            		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
	            			message = getString(R.string.listening_to, title);
	            		AudioItem playingItem = audioService.getCurrentItem();
	            		if (playingItem != null && playingItem.isRemote())
	            		{
	            			message += message.length() > 0 ? " " : "";
	            			message += playingItem.uri;
	            		}
	            	}
	            	else if (playlist != null)
	            	{
		            	if (playlist.getCurrentIndex() != -1)
		            	{
		        			AudioItem playItem = playlist.getCurrentItem();
		        			message += getListeningText(playItem);
		            	}
	            	}	
	    			if (message.length() == 0)
	    				message += getString(R.string.listening_to, AppNameResolver.resolve(this, accentColor));
	    			
	            	// share with external app
	            	Intent sendIntent = new Intent();
	            	sendIntent.setAction(Intent.ACTION_SEND);
	            	sendIntent.putExtra(Intent.EXTRA_TEXT, message);
	            	sendIntent.setType("text/plain");
	            	startActivity(sendIntent);
            	}
            	break;
            // Both shuffle items set the mode and then still reach the superclass, because handled
            // is false.
            case R.id.shuffle_mode_off:
       			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
       			handled = false;
            	break;
            case R.id.shuffle_mode_on:
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        		handled = false;
        		break;
            case R.id.stop:
            	if (audioService != null)
            	{
            		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            		startService(intent);
            	}
            	break;
            default:
            	handled = false;
        	    break;
        }
        if (!handled)
        	return super.onOptionsItemSelected(item);
        return true;
    }
    
	@Override
    protected void onPause()
    {
    	super.onPause();
		// preserve prior position
		savePlaybackState();
		retainingInstance = false;
    }

	/**
	 * For the info dialog, copies the stored fields into the view, showing the artist, album,
	 * year, statistics and description sections only when their text is non-empty. For the
	 * progress dialog, starts the fetch for pendingItem: stream metadata for live items, embedded
	 * tags from the asset file for asset items, otherwise a remote request. Each path ends by
	 * showing the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case Dialog_TrackInfo:
        	// Nothing is filled when the dialog is shown without info to display.
        	if (!showingTrackInfo || trackInfoView == null)
        		break;
        	TextView view = trackInfoView.findViewById(R.id.title_text);
        	if (view != null)
        	{
        		String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
        				getString(R.string.track_has_no_title);
        		view.setText(title);
        	}
        	// hide/show artist-specific properties
        	View heading = trackInfoView.findViewById(R.id.artist_heading);
    		View line = trackInfoView.findViewById(R.id.artist_line);
    		TextView artistView = trackInfoView.findViewById(R.id.artist_text);
    		if (trackInfoArtist != null && trackInfoArtist.length() > 0)
    		{
    			if (heading != null)
    				heading.setVisibility(View.VISIBLE);
    			if (line != null)
    				line.setVisibility(View.VISIBLE);
    			if (artistView != null)
    			{
    				artistView.setText(trackInfoArtist);
    				artistView.setVisibility(View.VISIBLE);
    			}
    		}
    		else
    		{
    			if (heading != null)
    				heading.setVisibility(View.GONE);
    			if (line != null)
    				line.setVisibility(View.GONE);
    			if (artistView != null)
    				artistView.setVisibility(View.GONE);
    		}
    		
    		heading = trackInfoView.findViewById(R.id.album_heading);
    		line = trackInfoView.findViewById(R.id.album_line);
    		TextView albumView = trackInfoView.findViewById(R.id.album_text);
    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
    		{
    			if (heading != null)
    				heading.setVisibility(View.VISIBLE);
    			if (line != null)
    				line.setVisibility(View.VISIBLE);
    			if (albumView != null)
    			{
    				albumView.setText(trackInfoAlbum);
    				albumView.setVisibility(View.VISIBLE);
    			}
    		}
    		else
    		{
    			if (heading != null)
    				heading.setVisibility(View.GONE);
    			if (line != null)
    				line.setVisibility(View.GONE);
    			if (albumView != null)
    				albumView.setVisibility(View.GONE);
    		}

    		heading = trackInfoView.findViewById(R.id.year_heading);
    		line = trackInfoView.findViewById(R.id.year_line);
    		TextView yearView = trackInfoView.findViewById(R.id.year_text);
    		if (trackInfoYear != null && trackInfoYear.length() > 0)
    		{
    			if (heading != null)
    				heading.setVisibility(View.VISIBLE);
    			if (line != null)
    				line.setVisibility(View.VISIBLE);
    			if (yearView != null)
    			{
    				yearView.setText(trackInfoYear);
    				yearView.setVisibility(View.VISIBLE);
    			}
    		}
    		else
    		{
    			if (heading != null)
    				heading.setVisibility(View.GONE);
    			if (line != null)
    				line.setVisibility(View.GONE);
    			if (yearView != null)
    				yearView.setVisibility(View.GONE);
    		}
    		
    		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    		line = trackInfoView.findViewById(R.id.shoutcast_line);
    		TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
    		{
    			if (heading != null)
    				heading.setVisibility(View.VISIBLE);
    			if (line != null)
    				line.setVisibility(View.VISIBLE);
    			if (shoutcastView != null)
    			{
    				shoutcastView.setText(trackInfoShoutcast);
    				shoutcastView.setVisibility(View.VISIBLE);
    			}
    		}
    		else
    		{
    			if (heading != null)
    				heading.setVisibility(View.GONE);
    			if (line != null)
    				line.setVisibility(View.GONE);
    			if (shoutcastView != null)
    				shoutcastView.setVisibility(View.GONE);
    		}
    		
    		heading = trackInfoView.findViewById(R.id.description_heading);
    		line = trackInfoView.findViewById(R.id.description_line);
    		TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
       		if (trackInfoDescription != null && trackInfoDescription.length() > 0)
    		{
    			if (heading != null)
    				heading.setVisibility(View.VISIBLE);
    			if (line != null)
    				line.setVisibility(View.VISIBLE);
    			if (descriptionView != null)
    			{
    	            descriptionView.setText(trackInfoDescription);
    	            descriptionView.setVisibility(View.VISIBLE);
    	            // restore the scroll position of the dialog
    				final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
    				if (scrollView != null)
    				{
				        // The scroll is posted so that it runs after the new text has been laid
				        // out.
				        scrollView.post(new Runnable() { 
				        	@Override
				            public final void run() { 
				            	scrollView.scrollTo(0, trackInfoScrollY);
				            } 
				        });
    				}
    	    	}
    		}
    		else
    		{
    			if (heading != null)
    				heading.setVisibility(View.GONE);
    			if (line != null)
    				line.setVisibility(View.GONE);
    			if (descriptionView != null)
    				descriptionView.setVisibility(View.GONE);
    		}		
        	break;
        case Dialog_Progress:
        	{
	        	final AudioItem item = pendingItem;
	        	// With no item, the dialog is removed on a later pass of the handler rather than
	        	// inside its own prepare call.
	        	if (item == null)
	        	{
	        		if (uiHandler != null)
	        		{
	        			uiHandler.post(new Runnable() {
	        				@Override
	        				public final void run()
	        				{
	        					removeDialog(Dialog_Progress);
	        				}
	        			});
	        		}
	        		break;
	        	}
	        	
	        	if (item.source.isLive())
	        	{
	        		// check for stream metadata
	        		if (isNewBadHtml(item.uri))
					{
	        			// The listener's showTrackInfo clears pendingItem and metadataTask when
	        			// the stream answers.
	        			pendingItem = item;
	        			TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
	        				@Override
	        				public void onTrackInfo(StreamInfo info)
	        				{
	        					showTrackInfo(item, info);
	        				}
	        			};
	        			MediaRequest streamTask = new MediaRequest(streamListener);
						metadataTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						break;
					}
					// A uri equal to lastBadHtml skips the request and shows the title with no
					// statistics.
					showTrackInfo(item, StreamInfo.empty());
					break;
	        	}

	        	pendingItem = item;
	        	TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
	        		@Override
	        		public void onTrackInfo(String title, String album, String artist, String year)
	        		{
	        			metadataTask = null;
	        			pendingItem = null;
	        			removeDialog(Dialog_Progress);
	        			trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
	        			trackInfoAlbum = album;
	        			trackInfoArtist = artist;
	        			trackInfoYear = year;
	        			trackInfoShoutcast = "";
	        			trackInfoDescription = item.description;
	        			trackInfoScrollY = 0;
	        			showingTrackInfo = true;
	        			showDialog(Dialog_TrackInfo);
	        		}
	        	};
	        	// Asset paths are joined with the playlist folder when one is set. Example: folder
	        	// tracks and file a.mp3 open tracks/a.mp3.
	        	if (item.isAsset())
	        	{
	        		AssetInfoTask assetTask = new AssetInfoTask(infoListener);
	    			metadataTask = assetTask;
			        try
			        {
			        	String filename = item.uri;
			        	String folder = playlist.folder;
			        	String relativeFilename = folder != null && !"".equals(folder) ?
			        			folder + "/" + filename : filename;
				        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(relativeFilename)});
			        }
				    catch (IOException e) {
				    	// If the asset cannot be opened, the dialog still appears via uiHandler,
				    	// showing only the item's title and description.
				    	e.printStackTrace();
			        	metadataTask = null;
			        	pendingItem = null;
		    	    	if (uiHandler != null)
		    	    	{
		    		    	uiHandler.post(new Runnable() {
		    		    		@Override
		    		  		    public final void run()	{
		    		  		    	showTrackInfo(item, StreamInfo.empty());
		    		  		    }
		    		    	});
		    	    	}
				    }
			        break;
	        	}
	        	// Any other item is read remotely from its uri.
	        	RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
	        	metadataTask = remoteTask;
	        	remoteTask.execute(new String[]{item.uri});
        	}
        	break;
        default:
        	break;
        }
	}
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
    	return super.onPrepareOptionsMenu(menu);
	}

    /**
     * For expandable playlists, the manager's last status decides: EXPANDED starts a fresh expand,
     * and SAVED reloads the file with a limit of 86400000 ms, which is 24 hours.
     */
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	if (playlistExpandable)
    	{
    		AdHelper.reset();
    		PlaylistStatus status = Radio264757_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED)
    		{
    			expandPlaylist();
    			return;
    		}
    		if (status == PlaylistStatus.SAVED)
    			loadPlaylist(86400000L);
    	}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	retainingInstance = true;
    	final Object retain = super.onRetainCustomNonConfigurationInstance();
	    return retain;
    }

    /**
     * Saves everything onCreate restores, under the same keys. The scroll offset is read from the
     * live dialog only while it is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    	if (pendingItem != null)
    		outState.putParcelable("GettingTrackInfo", pendingItem);

    	// Save track info state
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save control state
	    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
	    outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless already bound or binding, and registers each of the three
     * local receivers once, where a null field means not registered. It then refreshes the
     * controls from any existing connection.
     */
    @Override
    protected void onStart()
    {
    	super.onStart();
    	
		// get the preference just before connecting
    	playerType = PodcastPreferences.getPlayerMode(this);
    	if (!serviceBound && !serviceBinding)
    	{
    		serviceBinding = true;
    		Intent intent = new Intent("com.mivorio.dev889414.app1043743.audio.action.START", (Uri)null, this, AudioService.class);
    		intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    	}
    	
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev889414.app1043743.Radio264757.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev889414.app1043743.Radio264757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev889414.app1043743.Radio264757.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev889414.app1043743.Radio264757.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev889414.app1043743.Radio264757.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

    	updatePlaybackUi();
    }
    
    /**
     * True only when a service exists, the screen has a playlist, and the two are the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters every receiver and clears cached views, so that onStart can
     * set everything up again.
     */
    @Override
    protected void onStop()
    {
    	super.onStop();
        
		if (playlistExpandable && !Radio264757_PlaylistManager.isSavingOrExpanding(this))
        	savePlaylist();
    	
        if (cacheTask != null)
        {
        	cacheTask.cancel(true);
			cacheTask = null;
        }
    	if (serviceBound || serviceBinding)
		{
	        unbindService(playerConnection);
	        serviceBound = false;
	        serviceBinding = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
    	if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// These views are looked up again on their next use.
		trackTitleView = null;
		seekBar = null;
		
    	stopRefreshAnimation();
    }
    
    /**
     * A background of -1 means no swatch: the controls keep their colour, but the text colour is
     * still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
    	if (backgroundColor != -1)
		{
			swatchColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(swatchColor);
			}
		}
    	applyToolbarTheme(textColor);
	}
    
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
    	setContentView(R.layout.audio_main);
    }
    
	/**
	 * Collapses the refresh action view and drops any deferred start.
	 */
	private void stopRefreshAnimation()
    {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshPending = false;
    }

    /**
     * Starts the refresh animation now if the menu item exists; otherwise it defers through
     * refreshPending until onCreateOptionsMenu runs.
     */
    private void updateRefreshItem()
    {
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		else
			refreshPending = true;
    }

    /**
     * Builds a playlist with this screen's path and modes (no tracks are added here), makes it the
     * manager's current playlist, and starts the manager with the track resource arrays and
     * save-after-expanding set. The result comes back through PLAYLIST_EXPANDED and
     * onPlaylistExpanded.
     */
    private void expandPlaylist()
    {
    	Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264757.PlaylistManager.action.EXPAND", (Uri)null, getApplicationContext(), Radio264757_PlaylistManager.class);
    	
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	String playlistId = "Radio264757/radio_playlist_1043743_889414_264757";
		expander.path = playlistId;
    	expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    	expander.shuffleMode = getPlaylistMode();
    	expander.repeatMode = Playlist.RepeatMode.OFF;
    	expander.ownerClassName = getClass().getName();
    	Playlist playlist = expander.build();
    	Radio264757_PlaylistManager.setCurrentPlaylist(playlist);
    	
    	int resId = R.array.Radio264757_track_files;
    	intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID", resId);
    	resId = R.array.Radio264757_track_titles;
    	intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID", resId);
    	resId = R.array.Radio264757_track_descriptions;
    	intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resId);
    	resId = R.array.Radio264757_track_types;
    	intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID", resId);
    	String filename = "Radio264757_playlist.json";
    	intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	
    	startService(intent);
    	updateRefreshItem();
    }
    
    private void onExpandPlaylistError()
    {
    	stopRefreshAnimation();
    }

    // hands the new playlist to the audio service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist)
    {
    	// For a matching playlist the service's track is kept. The service playlist's index is
    	// used if it still points at the current item; otherwise the current item is looked up in
    	// the new list, then by uri. Example: if service index 4 holds something other than the
    	// playing item, indexOf(item) then indexOf(uri) are tried, and -1 from both leaves the new
    	// index unchanged.
    	if (audioService != null && newPlaylist != null)
    	{
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null)
    		{
    			Playlist.init();
    			if (servicePlaylist != newPlaylist)
    			{
    				// A playlist that is not the same one is left out entirely, and the service
    				// keeps its own.
    				if (!servicePlaylist.isSameAs(newPlaylist))
    					return;
	        		int newIndex = servicePlaylist.getCurrentIndex();
	        		if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
	        		{
		        		AudioItem item = audioService.getCurrentItem();
		        		if (item != null)
		        		{
        					newIndex = newPlaylist.indexOf(item);
			        		if (newIndex == -1)
				        		newIndex = newPlaylist.indexOf(item.uri);
		        		}
		        		else
		        			newIndex = -1;
	        		}
	        		if (newPlaylist.isValidIndex(newIndex))
	        			newPlaylist.setCurrentIndex(newIndex);
    			}
    			// The new playlist takes over the service's playback state.
    			newPlaylist.playbackState = audioService.getState();
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.playerType = 3;
    	}
    }
    
    /**
     * Adopts the manager's current playlist with repeat off and the stored shuffle mode, syncs it
     * to the service, refreshes the list, saves it back and restores the paused blink. isPlaying
     * is computed before the swap; it is true when the service has no playlist or already holds
     * this one, and then the service receives the new object.
     */
    private void onPlaylistLoaded()
    {
    	boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
    			|| audioService.getPlaylist().isSameAs(playlist));
    	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    	Playlist newPlaylist = Radio264757_PlaylistManager.getCurrentPlaylist();
    	if (newPlaylist != null)
    	{
    		playlist = newPlaylist;
        	playlist.repeatMode = repeatMode;
    		playlist.shuffleMode = shuffleMode;
    		syncServicePlaylist(playlist);
    		refreshPlaylistAdapter();
			savePlaylist();
			if (isPlaying)
			{
	    		audioService.setPlaylist(playlist);
		    	audioService.playerType = 3;
			}
    		updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (progressTask != null)
						progressTask.start();
				}
			}
    	}
    }
    
    /**
     * When no saved playlist could be loaded, the playlist is expanded instead.
     */
    private void onPlaylistNotLoaded()
    {
		expandPlaylist();
    }

    /**
     * Follows the same adoption steps as onPlaylistLoaded, but without saving from here, and it
     * ends the refresh animation whether or not a playlist arrived.
     */
    private void onPlaylistExpanded()
    {
    	boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
    			|| audioService.getPlaylist().isSameAs(playlist));
    	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    	Playlist newPlaylist = Radio264757_PlaylistManager.getCurrentPlaylist();
    	if (newPlaylist != null)
    	{
    		playlist = newPlaylist;
        	playlist.repeatMode = repeatMode;
    		playlist.shuffleMode = shuffleMode;
    		syncServicePlaylist(playlist);
    		refreshPlaylistAdapter();
			if (isPlaying)
			{
	    		audioService.setPlaylist(playlist);
		    	audioService.playerType = 3;
			}
    	}
		stopRefreshAnimation();
    }

	/**
	 * Does nothing unless the service is on this playlist. It sets the title only when no title
	 * view is cached, shows the position, starts progressUpdater while playing, and sets the
	 * buttons from isPlaying.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
    		if (audioService.hasTrack())
    		{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
    			int position = audioService.getPosition();
    			if (position != -1)
    				setCurrentTimeText(TimeFormatter.format(position));
    			else
    				setCurrentTimeText("0:00");
    			boolean isPlaying = audioService.isPlaying();
    			if (isPlaying && timeCurrentView != null)
    				timeCurrentView.postDelayed(progressUpdater, 1000L);
    		}
    		else
    		{
    			setCurrentTimeText("0:00");
    		}
    		
    		updateControlVisibility(audioService.isPlaying());
		}
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, then scrolls to the row saved by
	 * savePlaybackState. Any pending autoplay runs when the service is stopped, or paused on a
	 * different playlist.
	 */
	private void refreshPlaylistAdapter()
	{
	   	if (recyclerView == null)
    		return;
	   	
	   	if (recyclerView.getAdapter() == null)
        {
	   		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
	   				R.layout.audio_list_row_radio264757));
        }
        else
        {
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if (adapter != null)
        		adapter.setPlaylist(playlist);
        }

    	SharedPreferences pref = getPreferences(MODE_PRIVATE);
    	if (pref != null)
    	{
			int index = pref.getInt("listIndex", 0);
		    if (layoutManager != null)
		    	layoutManager.scrollToPosition(index);
    	}
        if (playlist != null && audioService != null)
        {
        	if (autoPlayTrack >= 0)
        	{
    			// changed is true when the service holds this same playlist, so a paused service
    			// restarts only when it is on another playlist.
    			boolean changed = playlist.isSameAs(audioService.getPlaylist());
		    	if (audioService.isStopped()
		    			|| (audioService.isPaused() && !changed))
		    	{
		    		playTrack(autoPlayTrack);
		    	}
		    	autoPlayTrack = -1;
        	}
        	else if (autoPlayPending)
	    	{
	    		boolean changed = playlist.isSameAs(audioService.getPlaylist());
		    	if (audioService.isStopped()
		    			|| (audioService.isPaused() && !changed))
		    	{
		    		playTrack(0);
		    	}
	    	}
        	else
        		return;
        	autoPlayPending = false;
        }
	}

	private SharedPreferences getPrefs()
	{
	   	return getSharedPreferences("com.mivorio.dev889414.app1043743.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins; without one the mode falls back to the screen's playlist, then
	 * the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
    	if (mode == null)
    	{
	    	if (playlist != null)
	    		return playlist.shuffleMode;
	    	if (audioService != null)
	    		return audioService.getShuffleMode();
	    	mode = Playlist.ShuffleMode.SEQUENTIAL;
    	}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, in this activity's own preferences,
	 * together with the playlist's state name and current index. refreshPlaylistAdapter reads
	 * listIndex back.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;
		int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstIndex == -1)
			firstIndex = 0;
    	SharedPreferences pref = getPreferences(MODE_PRIVATE);
    	if (pref == null)
    		return;
    	SharedPreferences.Editor e = pref.edit();
    	if (e != null)
    	{
			e.putInt("listIndex", firstIndex);
    		if (playlist != null)
    		{
    			e.putString("playerState", playlist.playbackState.name());
    			e.putInt("currentTrack", playlist.getCurrentIndex());
    		}
    		e.commit();
    	}
	}

	/**
	 * The manager's current playlist is set first, then the SAVE action is sent with the file
	 * name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264757.PlaylistManager.action.SAVE", (Uri)null, this, Radio264757_PlaylistManager.class);
    	String filename = "Radio264757_playlist.json";
    	intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filename);
    	Radio264757_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
	}

	/**
	 * Applies the mode to the service and the playlist, stores it under REPEAT_MODE, and toasts
	 * the description if one is given; menu items pass null to skip the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String description)
	{
    	if (audioService != null)
    		audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor e = pref.edit();
			if (e != null)
			{
				e.putString("REPEAT_MODE", repeatMode.name());
				e.commit();
			}
		}
		if (description != null && description.length() > 0)
			showToast(description);	
	}
	
	/**
	 * Sets the mode on both the screen's and the service's playlist objects, which can be one
	 * object, and stores it under PLAYLIST_MODE, the key getPlaylistMode reads.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor e = pref.edit();
			if (e != null)
			{
				e.putString("PLAYLIST_MODE", shuffleMode.name());
				e.commit();
			}
		}
		if (description != null && description.length() > 0)
			showToast(description);	
	}
}
