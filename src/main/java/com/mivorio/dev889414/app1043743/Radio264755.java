/*
 * Shows a radio playlist in a RecyclerView with mini play, pause and stop controls, and drives
 * playback through a bound AudioService. onStart binds the service and registers three local
 * receivers, and onStop undoes both. The playlist is either built straight from resource arrays or
 * loaded or expanded by Radio264755_PlaylistManager. In that case PlaylistManagerReceiver swaps in
 * the result, syncs it with the service and refreshes the adapter. Row context menus open a track
 * info dialog (ids 3 then 2), set a ringtone, notification or alarm sound behind write-settings
 * and storage permission checks, or share the track.
 */
package com.mivorio.dev889414.app1043743;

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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Radio264755
	extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance of this activity; only isParentReachable consults it.
	 */
	private static MivorioActivity.ActivityState stateHelper = new MivorioActivity.ActivityState();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo* fields hold the content of dialog 2. fillTrackInfo sets them, onPrepareDialog
	 * reads them, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is pending or queued. onPrepareDialog for dialog 3 reads it to pick a
	 * lookup task, and a non-null value restored in onCreate counts as showing track info.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo drops it once results arrive.
	 */
	TrackInfoTask infoTask;
	/**
	 * Holds the uri of the last live stream whose info lookup returned null. isNewBadPage compares
	 * against it so that stream is not queried again, and it is saved in the instance state.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played as soon as both the service and the playlist are
	 * available. onServiceConnected or refreshTrackList clears it after use.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause; nothing else in
	 * this class reads it.
	 */
	private boolean retainedForConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Means the refresh action should be animating. It is kept even when the menu item doesn't
	 * exist yet, so onCreateOptionsMenu can start the animation later, and it survives recreation
	 * through the saved state.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable.
	 */
	private boolean refreshAvailable;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheController.StatusListener cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	int appNameId = -1;
	/**
	 * This field and pendingTrackIndex remember which sound type (1 ringtone, 2 notification, 3
	 * alarm) and which row a permission flow is for. -1 means no request is pending; every dialog
	 * path and the permission result reset both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerMode streamMode = PlayerMode.STREAM;
	private Toast toast = null;
	private int controlsColor = -536870913;
	private int controlsContrastColor = -536870913;
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on each blinker tick, so the time view alternates between visible and invisible
	 * while paused.
	 */
	private boolean timeBlinkOn = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Row index requested through the launching intent's AutoPlayTrack extra, or -1. It is
	 * consumed once, by onServiceConnected or refreshTrackList, whichever finds both the service
	 * and the playlist ready.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService binding that onStart or playTrack request. On connect it
	 * reconciles the activity's playlist with the service's and performs any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( final ComponentName name, final IBinder binder )
		{
			// The service instance is reached through the binder's serviceRef, and get() may yield
			// null, so everything below re-checks audioService.
			audioService = ( AudioService )( ( ServiceBinder )binder ).serviceRef.get();
			serviceBound = true;
			showsElapsedTime();
			updateNowPlaying();
			// Re-entering while our playlist is paused resumes the blinking time display.
			if ( audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
				startBlinking();
			if ( playlist != null && audioService != null )
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					// If the service already holds an equivalent playlist, the activity adopts the
					// service's object so both share one current index and one playback state. The
					// adapter is pointed at it as well.
					if ( playlist.isSameAs( servicePlaylist ) )
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay( isCachingEnabled() );
						isCachingEnabled();
						final PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist( servicePlaylist );
					}
				}
				else
				{
					// The service has no usable playlist (null or empty), so it takes ours.
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					audioService.setAutoPlay( isCachingEnabled() );
				}
				isCachingEnabled();
				// An explicit track from the launching intent wins over the generic first-track
				// auto-play. The early return skips the autoPlayPending branch after both flags
				// are cleared.
				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if ( autoPlayPending )
				{
					playTrack( 0 );
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected( final ComponentName name )
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService. On connect it selects the shared cache file and passes the
	 * activity-named file to mergeAndDeleteCache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( final ComponentName name, final IBinder binder )
		{
			audioCacheService = ( AudioCacheService )( ( ServiceBinder )binder ).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache( "audio_cache.dat" );
			audioCacheService.mergeAndDeleteCache( "Radio264755_cache.dat" );
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected( final ComponentName name )
		{
			cacheServiceBound = false;
			cacheObserver = null;
			isCachingEnabled();
		}
	};

	/*
	 * Toggles the visibility of the current time while playback is paused.
	 */
	private BlinkController blinker = new BlinkController( new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run flips visibility once. The BlinkController supplies the timing, and
			// stopBlinking forces the view back to visible.
			if ( currentTimeView != null )
			{
				if ( timeBlinkOn )
					currentTimeView.setVisibility( View.VISIBLE );
				else
					currentTimeView.setVisibility( View.INVISIBLE );
				timeBlinkOn = !timeBlinkOn;
			}
		}
	} );

	/*
	 * Refreshes the playback position once a second while playing.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if ( audioService != null )
			{
				// With a seek bar, progress and time text are updated together; a position of -1
				// shows 0:00.
				if ( seekBar != null )
				{
					final int position = audioService.getPosition();
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						setCurrentTime( formatTime( position ) );
					}
					else
					{
						seekBar.setProgress( position );
						setCurrentTime( "0:00" );
					}
					// The runnable reschedules itself one second ahead only while the service
					// reports playing. The loop therefore ends on pause or stop, and
					// updateNowPlaying starts a new one.
					if ( audioService.isPlaying() )
						seekBar.postDelayed( Radio264755.this.progressRunnable, 1000L );
					return;
				}
				// Without a seek bar only the time text is refreshed, and the follow-up is posted
				// on currentTimeView instead.
				showsElapsedTime();
				final int position = audioService.getPosition();
				if ( position != -1 )
					setCurrentTime( formatTime( position ) );
				else
					setCurrentTime( "0:00" );
				if ( audioService.isPlaying() )
					currentTimeView.postDelayed( Radio264755.this.progressRunnable, 1000L );
			}
		}
	};

	/**
	 * Background pass that reconciles each playlist item's cache entry with the file system, the
	 * two NetworkUtils flags and the current playback state. It reports whether anything changed
	 * so onPostExecute can redraw the list. The activity field must be set before execute, because
	 * doInBackground dereferences it unchecked.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Radio264755 activity;

		@Override
		protected final Object doInBackground( final Object[] params )
		{
			final Playlist playlist = activity.playlist;
			boolean didSomething = false;
			if ( playlist != null && activity.audioCacheService != null )
			{
				// isCacheAllowed gates keeping entries pinned; isDownloadAllowed gates starting
				// queued downloads.
				final boolean bHaveInternet = NetworkUtils.isCacheAllowed();
				final boolean bHaveWifi = NetworkUtils.isDownloadAllowed();
				if ( activity.audioService != null )
				{
					final boolean bPlayingPlaylist = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
					// When another playlist is playing, AudioItem.empty() stands in for the
					// current item, so no row matches as now playing.
					final AudioItem currentItem = bPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = activity.playlist.size();
					// Every iteration checks isCancelled, so cancel(true) from onStop ends the
					// scan between items.
					for ( int i = 0; i < size && !isCancelled(); i++ )
					{
						final AudioItem item = activity.playlist.getItem( i );
						if ( item != null )
						{
							final String url = item.uri;
							final boolean bNowPlayingThisTrack = item.isSameAs( currentItem );
							if ( activity.audioCacheService.hasCacheEntry( url ) )
							{
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem( url );
								// A pinned entry stays pinned only while caching is allowed and
								// its file still exists on disk.
								if ( cacheItem.pinned )
								{
									if ( !( bHaveInternet && activity.cacheFileExists( cacheItem.fileName ) ) )
									{
										/*
										 * No Internet access, or backup missing - unpin.
										 */
										activity.audioCacheService.setPinned( url, false );
										didSomething = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									if ( bHaveInternet && activity.cacheFileExists( cacheItem.fileName ) )
									{
										activity.audioCacheService.setPinned( url, true );
									}
									else
									{
										activity.audioCacheService.updateStatus( url, CacheItem.CacheState.NONE );
									}
									didSomething = true;
								}
								// This state is read from the CacheItem fetched above, not re-read
								// after the updates just made.
								final CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded only when the download flag allows
								// it and the item is downloadable and not a live source.
								if ( bHaveWifi && state == CacheItem.CacheState.QUEUED )
								{
									if ( item.isDownloadable() && !item.source.isLive() )
									{
										activity.audioCacheService.download( item.uri );
									}
								}
								else if ( ( state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING ) &&
									( !bPlayingPlaylist || !bNowPlayingThisTrack ) )
								{
									/*
									 * The track used to be playing but isn't any more.
									 */
									activity.audioCacheService.updateStatus( url, CacheItem.CacheState.STOPPED );
									didSomething = true;
								}
							}
							// The current track's entry is set to STREAMING or PLAYING from the
							// service, or PAUSED. A stopped service leaves the entry as it is.
							if ( bPlayingPlaylist && bNowPlayingThisTrack )
							{
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
										activity.audioCacheService.updateStatus( url, CacheItem.CacheState.STREAMING );
									else
										activity.audioCacheService.updateStatus( url, CacheItem.CacheState.PLAYING );
									didSomething = true;
								}
								else if ( activity.audioService.isPaused() )
								{
									activity.audioCacheService.updateStatus( url, CacheItem.CacheState.PAUSED );
									didSomething = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the pinning rules run; no playing or
					// queued states are touched.
					final int size = activity.playlist.size();
					for ( int i = 0; i < size && !isCancelled(); i++ )
					{
						final AudioItem item = activity.playlist.getItem( i );
						if ( item != null )
						{
							final String url = item.uri;
							if ( activity.audioCacheService.hasCacheEntry( url ) )
							{
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem( url );
								if ( cacheItem.pinned )
								{
									if ( bHaveInternet && activity.cacheFileExists( cacheItem.fileName ) )
										continue;
									activity.audioCacheService.setPinned( url, false );
								}
								else
								{
									if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
										continue;
									if ( bHaveInternet && activity.cacheFileExists( cacheItem.fileName ) )
									{
										activity.audioCacheService.setPinned( url, true );
									}
									else
									{
										activity.audioCacheService.updateStatus( url, CacheItem.CacheState.NONE );
									}
								}
								didSomething = true;
							}
						}
					}
				}
			}
			else if ( activity.playlist != null )
			{
				final AudioCacheService service = activity.audioCacheService;
			}
			// The result is true when any entry was changed, and only then does onPostExecute
			// redraw the list.
			return new Boolean( didSomething );
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( final Object result )
		{
			final Boolean done = ( Boolean )result;
			// The result is skipped after cancellation, and also when the list view is gone.
			if ( !isCancelled() && done && activity.recyclerView != null )
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds the share text for one item: the title, then a parenthesised list of album, year and
	 * shoutcast in that order, skipping empty parts, then the uri for remote items. For example,
	 * title Song with year 1999 and nothing else gives "Song (1999)". An untitled item falls back
	 * to its uri alone. Whatever results, even empty, is passed into the listening_to format
	 * string.
	 */
	private String buildNowPlayingText( final AudioItem item )
	{
		String nowPlaying = "";
		if ( item != null )
		{
			final String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				final String album = item.album;
				final String year = item.year;
				final String shoutcast = item.shoutcast;
				final boolean bHaveAlbum = ( album != null && album.length() > 0 );
				final boolean bHaveYear = ( year != null && year.length() > 0 );
				final boolean bHaveShoutcast = ( shoutcast != null && shoutcast.length() > 0 );
				nowPlaying = title;
				if ( bHaveAlbum || bHaveYear || bHaveShoutcast )
				{
					nowPlaying += " (";
					if ( bHaveAlbum )
					{
						nowPlaying += album;
						if ( bHaveYear )
						{
							nowPlaying += ", " + year;
						}
						if ( bHaveShoutcast )
						{
							nowPlaying += ", " + shoutcast;
						}
					}
					else if ( bHaveYear )
					{
						nowPlaying += year;
						if ( bHaveShoutcast )
						{
							nowPlaying += ", " + shoutcast;
						}
					}
					else if ( bHaveShoutcast )
					{
						nowPlaying += shoutcast;
					}
					nowPlaying += ")";
				}
				final boolean bIsStream = item.isRemote();
				if ( bIsStream )
				{
					if ( nowPlaying.length() > 0 )
						nowPlaying += " ";
					nowPlaying += item.uri;
				}
			}
			else
			{
				final String track = item.uri;
				if ( track != null && track.length() > 0 )
				{
					nowPlaying = item.uri;
				}
			}
		}
		nowPlaying = getString( R.string.listening_to, nowPlaying );
		return nowPlaying;
	}

	/**
	 * Records the pending request first, so the dialog buttons and onRequestPermissionsResult can
	 * finish it later. With storage permission already granted it maps request code 1, 2 or 3 to
	 * the RingtoneManager type, calls setRingtone at once and clears the pending pair.
	 */
	private void setSoundWithPermission( final int requestCode, final int index )
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		final int permission = android.support.v4.content.ContextCompat.checkSelfPermission(
			this,
			"android.permission.WRITE_EXTERNAL_STORAGE"
		);
		if ( permission != PackageManager.PERMISSION_GRANTED )
		{
			/*
			 * We need to get the permission.
			 */
			if ( ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				"android.permission.WRITE_EXTERNAL_STORAGE"
			) )
			{
				/*
				 * Show an explanation to the user.
				 */
				showPermissionDialog(
					getString( R.string.file_save_permission_request ),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(
							final DialogInterface dialog,
							final int which )
						{
							switch ( which )
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Radio264755.this,
									new String[]
									{
										"android.permission.WRITE_EXTERNAL_STORAGE"
									},
									pendingRequestCode
								);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(
							final DialogInterface dialog )
						{
						    pendingRequestCode = -1;
						    pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				// Without a rationale the permission is requested directly. The answer arrives in
				// onRequestPermissionsResult under the same request code.
				ActivityCompat.requestPermissions(
					this,
					new String[]
					{
						"android.permission.WRITE_EXTERNAL_STORAGE"
					},
					requestCode
				);
			}
		}
		else
		{
			switch ( requestCode )
			{
			case 1:
				setRingtone( index, RingtoneManager.TYPE_RINGTONE );
				break;
			case 2:
				setRingtone( index, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case 3:
				setRingtone( index, RingtoneManager.TYPE_ALARM );
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge through as
	 * a millisecond limit. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist( final long maxAge )
	{
		final Intent loadService = new Intent(
			"com.mivorio.dev889414.app1043743.Radio264755.PlaylistManager.action.LOAD",
			null,
			this,
			Radio264755_PlaylistManager.class
		);
		loadService.putExtra(
			"com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME",
			"Radio264755_playlist.json"
		);
		loadService.putExtra(
			"com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge
		);
		startService( loadService );
	}

	/**
	 * Called from a lookup task's listener. It clears the task and pending item, then posts the
	 * dialog work to handler, which was created with the activity. Inside, the progress dialog is
	 * removed, the fields are filled, the scroll resets to the top and dialog 2 is shown.
	 */
	private void showTrackInfo( final AudioItem item, final StreamInfo info )
	{
		infoTask = null;
		trackInfoItem = null;
		if ( handler != null )
		{
			handler.post(
				new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog( 3 );
						fillTrackInfo( item, info );
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog( 2 );
						isNewBadPage( item.uri );
					}
				}
			);
		}
	}

	/**
	 * A non-empty StreamInfo (compared by reference with StreamInfo.empty()) appends the stream
	 * title below the item title after two line separators. It also builds a five-line block:
	 * status, current and unique listeners, peak, max and bitrate. Artist, album and year are
	 * always blanked here, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo( final AudioItem item, final StreamInfo info )
	{
		final String shoutcast;
		if ( info != null && info != StreamInfo.empty() )
		{
			final String separator = System.getProperty( "line.separator" );
			trackInfoTitle = info.getTitle().length() > 0
				? item.title + separator + separator + info.getTitle()
				: item.title;
			shoutcast = new StringBuilder()
				.append( getString( info.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline ) ).append( separator )
				.append( getString( R.string.metadata_current_listeners,
					Integer.valueOf( info.currentListeners ), Integer.valueOf( info.uniqueListeners ) ) ).append( separator )
				.append( getString( R.string.metadata_peak_listeners,
					Integer.valueOf( info.peakListeners ) ) ).append( separator )
				.append( getString( R.string.metadata_max_listeners,
					Integer.valueOf( info.maxListeners ) ) ).append( separator )
				.append( getString( R.string.metadata_bitrate,
					Integer.valueOf( info.bitrate ) ) ).toString();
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
	}

	/**
	 * Sets the shuffle mode on both the activity's playlist and the service's playlist, which may
	 * be the same object. It then persists the mode name under PLAYLIST_MODE, where
	 * getPlaylistOrder reads it back. Menu callers pass a null message, so no toast is shown for
	 * them.
	 */
	private void setPlaylistOrder(
		final Playlist.ShuffleMode mode,
		final String message )
	{
		if ( playlist != null )
			playlist.shuffleMode = mode;
		Playlist audioPlaylist = null;
		if ( audioService != null )
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if ( audioPlaylist != null )
		{
			audioPlaylist.shuffleMode = mode;
		}
		final SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * Applies the repeat mode to the service and the playlist and stores its name under
	 * REPEAT_MODE. Playlists delivered to PlaylistManagerReceiver take getDefaultRepeatMode
	 * instead of this stored value.
	 */
	private void setRepeatMode(
		final Playlist.RepeatMode mode,
		final String message )
	{
		if ( audioService != null )
			audioService.setRepeatMode( mode );
		if ( playlist != null )
			playlist.repeatMode = mode;
		final SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * Both buttons share one click listener, so callers switch on the which argument to tell OK
	 * from Cancel.
	 */
	private void showPermissionDialog(
		final String message,
		final DialogInterface.OnClickListener clickListener,
		final DialogInterface.OnCancelListener cancelListener )
	{
		new android.support.v7.app.AlertDialog.Builder( this )
			.setMessage( message )
			.setPositiveButton( android.R.string.ok, clickListener )
			.setNegativeButton( android.R.string.cancel, clickListener )
			.setOnCancelListener( cancelListener )
			.create().show()
		;
	}

	/**
	 * The pause button appears only when the service is playing our playlist. Otherwise the play
	 * button shows, so playback of another playlist leaves play visible. Button views are looked
	 * up lazily and cached.
	 */
	private void updatePlayPauseButtons( final boolean playing )
	{
		final boolean showPause = playing && isPlayingPlaylist();
		if ( playButton == null )
			playButton = findViewById( R.id.play );
		if ( playButton != null )
		{
			if ( showPause )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}
		if ( pauseButton == null )
			pauseButton = findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			if ( showPause )
			{
				pauseButton.setVisibility( View.VISIBLE );
				return;
			}
			pauseButton.setVisibility( View.GONE );
		}
	}

	/*
	 * Always false for this activity.
	 */
	private static boolean isSeekable()
	{
		return false;
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise it checks
	 * the file at the path the service resolves.
	 */
	private boolean cacheFileExists( final String fileName )
	{
		return audioCacheService != null &&
			fileName != null &&
			fileName.length() > 0 &&
			new File( audioCacheService.getCachePath( fileName ) ).exists();
	}

	/**
	 * Callers pass an item uri. It returns false for null or for the uri recorded in lastBadHtml.
	 * For example, after a failed lookup for stream U, reopening info for U skips the network and
	 * shows empty info.
	 */
	private boolean isNewBadPage( final String html )
	{
		return html != null && !html.equals( lastBadHtml );
	}

	private static String formatTime( final int position )
	{
		return TimeFormatter.format( position );
	}

	/**
	 * Stores the pending request, then on OK opens the system write-settings screen for this
	 * package with request code 50. onActivityResult then re-checks canWriteSettings and continues
	 * with setSoundWithPermission.
	 */
	private void requestWriteSettingsPermission( final int requestCode, final int index )
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showPermissionDialog(
			getString( R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(
					final DialogInterface dialog,
					final int which )
				{
					switch ( which )
					{
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
						intent.setData( Uri.parse( "package:com.mivorio.dev889414.app1043743" ) );
						startActivityForResult( intent, 50 );
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(
					final DialogInterface dialog )
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/*
	 * Keeps the service's playlist position in step with a newly loaded playlist.
	 */
	private void syncPlaylistWithService( final Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			final Playlist currentPlaylist = audioService.getPlaylist();
			if ( currentPlaylist != null )
			{
				Playlist.init();
				if ( currentPlaylist != newPlaylist )
				{
					if ( !currentPlaylist.isSameAs( newPlaylist ) )
						return;
					// The old current index is trusted only if it still points at the service's
					// current item. Otherwise the item is looked up in the new list, first as an
					// item and then by uri. For example, an item at old index 3 found at new index
					// 5 sets index 5.
					int index = currentPlaylist.getCurrentIndex();
					if ( index == -1 || !AudioItem.areSame( currentPlaylist.getItem( index ), audioService.getCurrentItem() ) )
					{
						final AudioItem item = audioService.getCurrentItem();
						if ( item != null )
						{
							index = newPlaylist.indexOf( item );
							if ( index == -1 )
								index = newPlaylist.indexOf( item.uri );
						}
						else
						{
							index = -1;
						}
					}
					// An index that is not found (-1) or out of range leaves the new playlist's
					// current index untouched.
					if ( newPlaylist.isValidIndex( index ) )
					{
						newPlaylist.setCurrentIndex( index );
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty messages are ignored. One Toast instance is created lazily with empty text and
	 * reused, so each message updates that same toast.
	 */
	private void showToast( final String message )
	{
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	/*
	 * Always true for this activity.
	 */
	private static boolean showsElapsedTime()
	{
		return true;
	}

	/**
	 * A colour of -1 means the text colour is derived from the toolbar theme; if no theme
	 * resolves, controlsColor keeps its previous value. The contrast colour starts equal to
	 * controlsColor and becomes the theme's accent when a theme exists. The controls colour then
	 * tints the play, pause and stop icons and colours the title and time text.
	 */
	private void applyThemeColor( int color )
	{
		if ( color == -1 )
		{
			final int themeId = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
			if ( themeId != 0 )
			{
				color = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeId ) );
				controlsColor = color;
			}
		}
		else
		{
			controlsColor = color;
		}
		controlsContrastColor = controlsColor;
		final int themeId = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
		if ( themeId != 0 )
			controlsContrastColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, themeId ), controlsColor );
		final ImageView play = findViewById( R.id.play );
		if ( play != null )
			play.setColorFilter( controlsColor, PorterDuff.Mode.SRC_IN );
		final ImageView pause = findViewById( R.id.pause );
		if ( pause != null )
			pause.setColorFilter( controlsColor, PorterDuff.Mode.SRC_IN );
		final TextView trackTitle = findViewById( R.id.track_title );
		if ( trackTitle != null )
			trackTitle.setTextColor( controlsColor );
		final TextView timeCurrent = findViewById( R.id.time_current );
		if ( timeCurrent != null )
			timeCurrent.setTextColor( controlsColor );
		final ImageView stop = findViewById( R.id.stop );
		if ( stop != null )
			stop.setColorFilter( controlsColor, PorterDuff.Mode.SRC_IN );
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not live, and that a ringtone (type 1) is only set on a device with telephony.
	 * Each failure shows a long toast and returns. On success the item, folder and type go to
	 * SetRingtoneService.
	 */
	private void setRingtone( final int index, final int type )
	{
		if ( "mounted".equals( Environment.getExternalStorageState() ) )
		{
			if ( playlist != null )
			{
				final AudioItem item;
				if ( playlist.isValidIndex( index ) )
					item = playlist.getItem( index );
				else
					item = null;
				if ( item != null )
				{
					if ( item.source.isLive() )
					{
						Toast.makeText( this,
							getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ),
							Toast.LENGTH_LONG ).show();
						return;
					}
					if ( !hasTelephony() && type == 1 )
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						return;
					}
					final Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_ITEM", item );
					intent.putExtra( "com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_TYPE", type );
					startService( intent );
					return;
				}
				Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				return;
			}
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}
		Toast.makeText( this,
			getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ),
			Toast.LENGTH_LONG ).show();
	}

	private void setCurrentTime( final String time )
	{
		if ( currentTimeView == null )
			currentTimeView = findViewById( R.id.time_current );
		if ( currentTimeView != null )
			currentTimeView.setText( time );
	}

	/*
	 * Always true for this activity.
	 */
	private static boolean showsNowPlayingText()
	{
		return true;
	}

	/**
	 * Moves the playlist's current index first so the service receives an already positioned
	 * playlist. It acts only when the adapter has an item at that index and the service is bound.
	 * titleView is nulled so updateNowPlaying rewrites the title. If the binding was lost it
	 * rebinds with the same intent and leaves the update to onServiceConnected.
	 */
	private void playTrack( final int index )
	{
		if ( playlist != null )
			playlist.setCurrentIndex( index );
		final PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
		if ( ( adapter != null ? ( AudioItem )adapter.getItem( index ) : null ) != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.playerType = 3;
			audioService.setAutoPlay( false );
			final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", index );
			startService( intent );
			titleView = null;
			if ( !serviceBound )
			{
				bindPending = true;
				bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
				return;
			}
			updateNowPlaying();
		}
	}

	/**
	 * Keeps the text in statusText as well. That lets it survive recreation, and lets the Stopped
	 * and now-playing handlers tell a message apart from the no_track text.
	 */
	private void setTrackTitle( final String text )
	{
		statusText = text;
		if ( titleView == null )
			titleView = findViewById( R.id.track_title );
		if ( titleView != null )
			titleView.setText( text );
	}

	/*
	 * Always false for this activity.
	 */
	private static boolean isCachingEnabled()
	{
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps RingtoneManager types to display names: TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
	 * TYPE_ALARM (4). Any other value throws IllegalArgumentException. For example, setRingtone
	 * with TYPE_ALARM yields alarm_sound.
	 */
	private String getSoundTypeName( final int type )
	{
		final int resId;
		if ( type != 4 )
		{
			switch ( type )
			{
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}
		return getString( resId );
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Stores a fresh expandable playlist description in the manager's static slot before starting
	 * the EXPAND request, with the resource arrays, file name and save-after-expanding flag. The
	 * refresh animation then runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist()
	{
		/*
		 * Build the expand playlist service intent.
		 */
		final Intent loadService = new Intent(
			"com.mivorio.dev889414.app1043743.Radio264755.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio264755_PlaylistManager.class
		);

		// Build the basic playlist object with general properties.
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
		builder.path = "Radio264755/radio_playlist_1043743_889414_264755";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		// Hand the playlist to the playlist manager.
		Radio264755_PlaylistManager.setCurrentPlaylist( builder.build() );

		loadService.putExtra(
			"com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio264755_track_files
		);
		loadService.putExtra(
			"com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio264755_track_titles
		);
		loadService.putExtra(
			"com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio264755_track_descriptions
		);
		loadService.putExtra(
			"com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio264755_track_types
		);
		loadService.putExtra(
			"com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME",
			"Radio264755_playlist.json"
		);
		loadService.putExtra(
			"com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);

		// Start the service.
		startService( loadService );

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time; after that it only swaps in the current playlist. It
	 * scrolls to the row saved by savePlaybackState, then performs any pending auto-play.
	 */
	private void refreshTrackList()
	{
		if ( recyclerView == null )
			return;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if ( adapter == null )
		{
			adapter = new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio264755
			);
			recyclerView.setAdapter( adapter );
		}
		else
		{
			adapter = recyclerView.getAdapter();
			if ( adapter != null )
				( ( PlaylistAdapter )adapter ).setPlaylist( playlist );
		}
		final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			final int savedIndex = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
				layoutManager.scrollToPosition( savedIndex );
		}
		if ( playlist != null && audioService != null )
		{
			boolean bIsCurrentPlaylist;
			// Auto-play starts only if the service is stopped, or paused on a different playlist,
			// so playing audio or our own paused track is not interrupted. autoPlayTrack is
			// cleared either way.
			if ( autoPlayTrack >= 0 )
			{
				bIsCurrentPlaylist = playlist.isSameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !bIsCurrentPlaylist ) )
					playTrack( autoPlayTrack );
				autoPlayTrack = -1;
			}
			else if ( autoPlayPending )
			{
				bIsCurrentPlaylist = playlist.isSameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !bIsCurrentPlaylist ) )
					playTrack( 0 );
			}
			else
			{
				// With nothing pending, autoPlayPending is left alone and the method ends.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file for shuffle and repeat modes. listIndex and playback state instead
	 * go to getPreferences, which is private to this activity class.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences( "com.mivorio.dev889414.app1043743.AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * A saved mode name wins. Otherwise the playlist's own mode, then the service's mode, then
	 * SEQUENTIAL. A saved string that isn't a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistOrder()
	{
		Playlist.ShuffleMode mode = null;
		final String savedMode = getPrefs().getString( "PLAYLIST_MODE", null );
		if ( savedMode != null )
			mode = Playlist.ShuffleMode.valueOf( savedMode );
		if ( mode == null )
		{
			if ( playlist != null )
				return playlist.shuffleMode;
			if ( audioService != null )
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible. It also saves the
	 * playlist's playback state and current index, and writes nothing when no layout manager
	 * exists.
	 */
	private void savePlaybackState()
	{
		if ( layoutManager != null )
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( firstVisible == -1 )
				firstVisible = 0;
			final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if ( prefs != null )
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", firstVisible );
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Central gate for every UI update from the service. It is true only when the service's
	 * playlist is equivalent to this activity's.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
	}

	private void stopBlinking()
	{
		// The view is forced visible after stopping because the last blink tick may have left it
		// hidden.
		if ( blinker != null && currentTimeView != null )
		{
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	private boolean canWriteSettings()
	{
		// Runtime write-settings permission only exists from API 23 (M); earlier releases get
		// true.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			return Settings.System.canWrite( this );
		return true;
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as having telephony, so only a reported
		// PHONE_TYPE_NONE blocks ringtone actions.
		final TelephonyManager telephony = ( TelephonyManager )getSystemService( Context.TELEPHONY_SERVICE );
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view if the menu exists. Otherwise it sets refreshSpinning
	 * so onCreateOptionsMenu starts it once the item is found.
	 */
	private void startRefreshAnimation()
	{
		final boolean pending;
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			pending = false;
		}
		else
		{
			/*
			 * The menu isn't ready yet; start once it is.
			 */
			pending = true;
		}
		refreshSpinning = pending;
	}

	/**
	 * Also caches the seek bar lookup for later position updates.
	 */
	private void resetProgress()
	{
		if ( seekBar == null )
			seekBar = findViewById( R.id.seekbar );
		if ( seekBar != null )
			seekBar.setProgress( 0 );
		setCurrentTime( "0:00" );
	}

	private void stopRefreshAnimation()
	{
		if ( refreshMenuItem != null )
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		refreshSpinning = false;
	}

	/**
	 * Acts only when our playlist is the service's. The title is rewritten only while titleView is
	 * null, because setTrackTitle caches the view and later calls skip it until playTrack or
	 * onStop clears it. The progress loop starts when the service is playing.
	 */
	private void updateNowPlaying()
	{
		if ( audioService != null && isPlayingPlaylist() )
		{
			if ( audioService.hasTrack() )
			{
				if ( titleView == null )
					setTrackTitle( audioService.getNowPlayingText() );
				final int position = audioService.getPosition();
				setCurrentTime( position != -1 ? TimeFormatter.format( position ) : "0:00" );
				if ( audioService.isPlaying() && currentTimeView != null )
					currentTimeView.postDelayed( progressRunnable, 1000L );
			}
			else
			{
				setCurrentTime( "0:00" );
			}
			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}

	/**
	 * The playlist is placed in the manager's static slot before SAVE starts, so the request has
	 * that playlist to write.
	 */
	private void savePlaylistFile()
	{
		final Intent saveService = new Intent(
			"com.mivorio.dev889414.app1043743.Radio264755.PlaylistManager.action.SAVE",
			null,
			this,
			Radio264755_PlaylistManager.class
		);
		saveService.putExtra(
			"com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME",
			"Radio264755_playlist.json"
		);
		Radio264755_PlaylistManager.setCurrentPlaylist( playlist );
		startService( saveService );
	}

	private void startBlinking()
	{
		if ( blinker != null )
			blinker.start();
	}

	@Override
	public final void onItemClick( final int position )
	{
		// RecyclerView reports -1 for a row that has no position, so negative positions are
		// ignored.
		if ( position < 0 )
		{
			return;
		}

		playTrack( position );

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the row position, which onContextItemSelected reads back. With the flag
	 * fields as initialised, only info and share are added.
	 */
	@Override
	public final void onCreateItemContextMenu( final ContextMenu menu, final int position )
	{
		if ( playlist == null || !playlist.isValidIndex( position ) )
			return;
		final AudioItem item = playlist.getItem( position );
		if ( item != null )
		{
			final String title = item.title;
			menu.setHeaderTitle( title );
			menu.add(
				6,
				position,
				0,
				R.string.audio_context_menu_track_info
			);
		}
		else
		{
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}
		if ( ringtoneAllowed && hasTelephony() )
		{
			menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
		}
		if ( notificationAllowed )
		{
			menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
		}
		if ( alarmAllowed )
		{
			menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
		}
		if ( shareAllowed )
		{
			menu.add( 4, position, 0, R.string.audio_context_menu_share );
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Radio264755_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return stateHelper.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 comes from requestWriteSettingsPermission. If write access is now granted, the
	 * stored request resumes, which may trigger the storage permission step next. Otherwise it is
	 * dropped.
	 */
	@Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent data )
	{
		/*
		 * 50 is the write settings request.
		 */
		switch ( requestCode )
		{
		case 50:
			if ( canWriteSettings() )
			{
				if ( pendingRequestCode != -1 &&
						pendingTrackIndex != -1 )
				{
					setSoundWithPermission( pendingRequestCode, pendingTrackIndex );
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick( final View v )
	{
		if ( v != null )
		{
			final int id = v.getId();
			if ( id == R.id.play )
			{
				// Play hands our playlist to the service and starts the current index, or 0 when
				// no playlist exists.
				if ( audioService != null )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					final Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);
					final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra( "com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", trackIndex );
					intent.putExtra( "com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3 );
					startService( intent );

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					startService(
						new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
						)
					);
				}
			}
			else if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					startService(
						new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
						)
					);
				}
			}
			else if ( id == R.id.prev )
			{
				// Previous and next go to the service only when our playlist is the one playing.
				// Otherwise they move the playlist's cursor and redraw the list without starting
				// playback.
				if ( isPlayingPlaylist() )
				{
					startService(
						new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()
						)
					);
				}
				else if ( playlist != null )
				{
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if ( id == R.id.next )
			{
				if ( isPlayingPlaylist() )
				{
					startService(
						new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()
						)
					);
				}
				else if ( playlist != null )
				{
					playlist.next( Playlist.AddMode.MANUAL );
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if ( id == R.id.indicator_shuffle )
			{
				// Shuffle toggles between the two modes, judged by the persisted order, not by the
				// playlist field.
				final Playlist.ShuffleMode currentMode = getPlaylistOrder();
				final Playlist.ShuffleMode newMode;
				final String message;
				if ( currentMode == Playlist.ShuffleMode.SEQUENTIAL )
				{
					newMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString( R.string.audio_shuffle_is_on );
				}
				else
				{
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString( R.string.audio_shuffle_is_off );
				}
				setPlaylistOrder( newMode, message );
			}
			else if ( id == R.id.indicator_repeat )
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
				// when there is no playlist.
				final Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.RepeatMode newMode;
				final String message;
				switch ( currentMode )
				{
				case OFF:
					newMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString( R.string.repeating_current_song );
					setRepeatMode( newMode, message );
					break;
				case ONE_TRACK:
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString( R.string.repeating_all_songs );
					setRepeatMode( newMode, message );
					break;
				case ALL_TRACKS:
					newMode = Playlist.RepeatMode.OFF;
					message = getString( R.string.repeat_is_off );
					setRepeatMode( newMode, message );
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected( final MenuItem menuItem )
	{
		// The item id is the row index placed by onCreateItemContextMenu; -1 falls through to the
		// superclass.
		final int listIndex = menuItem.getItemId();
		if ( listIndex != -1 )
		{
			final int groupId = menuItem.getGroupId();
			if ( groupId == 6 )
			{
				// Info does not look anything up here. It records the item and shows progress
				// dialog 3, whose onPrepareDialog picks and starts the lookup task.
				if ( playlist != null )
				{
					final AudioItem item = playlist.getItem( listIndex );
					if ( item != null )
					{
						final boolean isLive = item.source.isLive();
						trackInfoItem = item;
						showDialog( 3 );
					}
				}
			}
			else
			{
				Intent intent = null;
				switch ( groupId )
				{
				case 1:
					if ( ringtoneAllowed )
					{
						// Sound actions need write-settings access first; setSoundWithPermission
						// then handles the storage permission step.
						if ( canWriteSettings() )
						{
							setSoundWithPermission( 1, listIndex );
						}
						else
						{
							requestWriteSettingsPermission( 1, listIndex );
						}
					}
					break;
				case 2:
					if ( notificationAllowed )
					{
						if ( canWriteSettings() )
						{
							setSoundWithPermission( 2, listIndex );
						}
						else
						{
							requestWriteSettingsPermission( 2, listIndex );
						}
					}
					break;
				case 3:
					if ( alarmAllowed )
					{
						if ( canWriteSettings() )
						{
							setSoundWithPermission( 3, listIndex );
						}
						else
						{
							requestWriteSettingsPermission( 3, listIndex );
						}
					}
					break;
				case 4:
					if ( shareAllowed )
					{
						if ( playlist != null )
						{
							final AudioItem item = playlist.getItem( listIndex );
							if ( item != null )
							{
								String nowPlaying = buildNowPlayingText( item );
								if ( nowPlaying.length() == 0 )
									nowPlaying = getString( R.string.listening_to, AppNameResolver.resolve( this, appNameId ) );
								intent = new Intent( Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
							}
							else
							{
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
						if ( intent != null )
						{
							startActivity( intent );
						}
					}
					break;
				case 11:
					/*
					 * Download the track and play it once it's done.
					 */
					if ( playlist != null )
					{
						final AudioItem item = playlist.getItem( listIndex );
						if ( item != null && item.isDownloadable() && !item.source.isLive() )
						{
							// Each PendingIntent gets a fresh request code from IdGenerator.
							// PendingIntent matching ignores extras, so with a shared code and
							// flag 0 a later download would reuse an earlier intent and its track
							// index.
							final int requestCode = IdGenerator.next();
							final Playlist playlistCopy = playlist;
							final String playlistTitle = item.title;
							final Intent playCacheIntent = new Intent(
								"com.mivorio.dev889414.app1043743.audio.action.PLAY",
								null,
								this,
								AudioService.class
							);
							playCacheIntent.putExtra(
								"com.mivorio.dev889414.app1043743.extra.TRACK_INDEX",
								listIndex
							);
							playCacheIntent.putExtra(
								"com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE",
								3
							);
							if ( playlistCopy != null )
							{
								playCacheIntent.putExtra(
									"com.mivorio.dev889414.app1043743.extra.PLAYLIST_ID",
									playlistCopy.id
								);
							}
							playCacheIntent.putExtra(
								"com.mivorio.dev889414.app1043743.extra.PLAYLIST_MANAGER_PREFIX",
								Radio264755_PlaylistManager.getPrefix()
							);
							if ( playlistTitle != null && !playlistTitle.isEmpty() )
							{
								playCacheIntent.putExtra(
									"com.mivorio.dev889414.app1043743.extra.TITLE",
									playlistTitle
								);
							}
							final Intent loadIntent = Radio264755_PlaylistManager.createLoadIntent(
								this,
								"Radio264755_playlist.json"
							);
							playCacheIntent.putExtra(
								"com.mivorio.dev889414.app1043743.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
									this,
									IdGenerator.next(),
									loadIntent,
									0
								)
							);
							final PendingIntent autoPlayIntent = PendingIntent.getService(
								this,
								requestCode,
								playCacheIntent,
								0
							);
							if ( autoPlayIntent != null )
							{
								// A bound cache service is called directly. Otherwise a DOWNLOAD
								// intent carries the same uri, autoplay flag and PendingIntent.
								if ( audioCacheService != null )
								{
									audioCacheService.startDownload(
										item.uri,
										false,
										true,
										autoPlayIntent
									);
								}
								else
								{
									final Intent cacheIntent = new Intent(
										"com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);
									cacheIntent.putExtra(
										"com.mivorio.dev889414.app1043743.extra.FROM_URI",
										item.uri
									);
									cacheIntent.putExtra(
										"com.mivorio.dev889414.app1043743.extra.AUTOPLAY",
										true
									);
									cacheIntent.putExtra(
										"com.mivorio.dev889414.app1043743.extra.AUTOPLAY_INTENT",
										autoPlayIntent
									);
									startService( cacheIntent );
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG
								).show();
							}
						}
					}
					break;
				case 12:
					if ( playlist != null )
					{
						final AudioItem item = playlist.getItem( listIndex );
						if ( item != null )
						{
							if ( item.isDownloadable() && !item.source.isLive() )
							{
								if ( audioCacheService != null )
								{
									audioCacheService.download( item.uri );
								}
								else
								{
									intent = new Intent(
										"com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);
									intent.putExtra(
										"com.mivorio.dev889414.app1043743.extra.FROM_URI",
										item.uri
									);
									intent.putExtra(
										"com.mivorio.dev889414.app1043743.extra.AUTOPLAY",
										false
									);
									startService( intent );
								}
							}
						}
					}
					break;
				case 13:
					if ( playlist != null && audioCacheService != null )
					{
						final AudioItem item = playlist.getItem( listIndex );
						if ( item != null )
						{
							audioCacheService.cancelDownload( item.uri );
						}
					}
					break;
				case 18:
					if ( audioService != null && playlist != null )
					{
						boolean showChangesNow = false;
						// When the row is the service's current track, the service position is
						// reset too; either way the cache progress for that uri goes back to 0.
						if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( listIndex ) )
						{
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							audioService.resetPosition();
							if ( audioCacheService != null )
								audioCacheService.updateProgress( playlist.getUri( listIndex ), 0 );
							showChangesNow = true;
						}
						else if ( audioCacheService != null )
						{
							audioCacheService.updateProgress( playlist.getUri( listIndex ), 0 );
							showChangesNow = true;
						}
						if ( showChangesNow )
						{
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19:
					if ( playlist != null )
					{
						final AudioItem item = playlist.getItem( listIndex );
						if ( item != null )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.deleteCache( item.uri );
							}
							else
							{
								intent = new Intent(
									"com.mivorio.dev889414.app1043743.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								intent.putExtra(
									"com.mivorio.dev889414.app1043743.extra.FROM_URI",
									item.uri
								);
								startService( intent );
							}
						}
					}
					break;
				case 14:
				case 15:
					playTrack( listIndex );
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if ( audioService != null && playlist != null )
					{
						// Pause and stop act only when the row is the current track of our
						// playlist in the service.
						if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( listIndex ) )
						{
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							final Intent playOrPause = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()
							);
							startService( playOrPause );
						}
					}
					break;
				case 17:
					if ( audioService != null && playlist != null )
					{
						if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( listIndex ) )
						{
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							final Intent stopService = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()
							);
							startService( stopService );
						}
					}
					break;
				default:
					return super.onContextItemSelected( menuItem );
				}
			}
			return true;
		}
		return super.onContextItemSelected( menuItem );
	}

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		broadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Radio264755_activity_title );

		// The stub is inflated with radio_controls, keeping the layout's own root id; if nothing
		// is inflated, the stub is hidden.
		final ViewStub mini = findViewById( R.id.music_controls );
		if ( mini != null )
		{
			mini.setLayoutResource( R.layout.radio_controls );
			mini.setInflatedId( View.NO_ID );
			if ( !( ( mini.inflate() != null ) ) )
				mini.setVisibility( View.GONE );
		}
		if ( playButton == null )
			playButton = findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener( this );
		if ( pauseButton == null )
			pauseButton = findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );
		if ( stopButton == null )
			stopButton = findViewById( R.id.stop );
		if ( stopButton != null )
			stopButton.setOnClickListener( this );

		/*
		 * Hook up the RecyclerView and its layout manager.
		 */
		recyclerView = findViewById( R.id.recycler );
		// recyclerView must be found here, because playTrack, onClick and the receivers call
		// getAdapter on it without a null check.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( appNameId == -1 )
			appNameId = AppNameResolver.getAppNameResId( this );
		boolean bShowingTrackInfo = false;
		// Restores track info, status text and refresh flags. A restored trackInfoItem also counts
		// as showing info for the max age choice below.
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean(
				"ShowingTrackInfo"
			);
			bShowingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(
				"LastBad7Html"
			);
			trackInfoItem = savedInstanceState.getParcelable(
				"GettingTrackInfo"
			);
			if ( trackInfoItem != null )
			{
				bShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(
				"TrackInfoTitle"
			);
			trackInfoAlbum = savedInstanceState.getString(
				"TrackInfoAlbum"
			);
			trackInfoArtist = savedInstanceState.getString(
				"TrackInfoArtist"
			);
			trackInfoYear = savedInstanceState.getString(
				"TrackInfoYear"
			);
			trackInfoShoutcast = savedInstanceState.getString(
				"TrackInfoShoutcast"
			);
			trackInfoDescription = savedInstanceState.getString(
				"TrackInfoDescription"
			);
			trackInfoScrollY = savedInstanceState.getInt(
				"TrackInfoScrollY",
				0
			);
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
				setTrackTitle( statusText );
			refreshSpinning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			refreshAvailable = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		final Intent intent = getIntent();
		if ( intent != null )
		{
			/*
			 * We may have been asked to autoplay a track.
			 */
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}
		autoPlayPending = false;

		// When the manager is idle: an expandable playlist is loaded from its saved file, which
		// PlaylistManagerReceiver then handles. The max age is 0 while track info is showing and
		// 86400000 ms (24 hours) otherwise. A non-expandable one is built straight from the
		// resource arrays and shown now.
		if ( !Radio264755_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Radio264755_track_types,
				R.array.Radio264755_track_files
			);
			if ( playlistExpandable )
			{
				/*
				 * Try to load the saved playlist first.
				 */
				refreshAvailable = true;
				loadPlaylist( ( ( showingTrackInfo || bShowingTrackInfo ) ? 0L : 86400000L ) );
			}
			else
			{
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				builder.path = "Radio264755/radio_playlist_1043743_889414_264755";
				final Playlist.PlaylistExpander tracks = builder.addTracks(
					this,
					R.array.Radio264755_track_files,
					R.array.Radio264755_track_titles,
					R.array.Radio264755_track_descriptions,
					R.array.Radio264755_track_types
				);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistOrder();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshTrackList();
			}
		}
		else
		{
			// While the manager is busy, the flags are recomputed only on a fresh start, since a
			// recreated activity restored them. A running expansion resumes the refresh animation.
			if ( savedInstanceState == null )
			{
				final boolean expandable = Playlist.isExpandable(
					this,
					R.array.Radio264755_track_types,
					R.array.Radio264755_track_files
				);
				playlistExpandable
					= refreshAvailable
					= expandable
				;
			}
			if ( Radio264755_PlaylistManager.isExpanding( this ) )
				startRefreshAnimation();
		}

		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdHelper.loadAd(
			this,
			( LinearLayout )findViewById( R.id.contentAdLayout )
		);

		/*
		 * Retrieve and remember the initial rotation.
		 */
		Display display = ( ( WindowManager )getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null )
			lastRotation = display.getRotation();

		applyThemeColor( -1 );
	}

	@Override
	protected Dialog onCreateDialog( final int id )
	{
		Dialog dialog = null;
		switch ( id )
		{
		case 2:
			final LayoutInflater inflater = LayoutInflater.from( this );
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can fill it and read its scroll position.
			trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
			dialog = new android.support.v7.app.AlertDialog.Builder( this )
				.setCancelable( true )
				.setView( trackInfoView )
				.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(
						final DialogInterface dialog,
						final int which )
					{
						// OK and cancel both clear showingTrackInfo, so a dismissed dialog isn't
						// reopened after recreation.
						showingTrackInfo = false;
					}
				}
				)
				.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(
						final DialogInterface dialog )
					{
						showingTrackInfo = false;
					}
				}
				)
				.create()
			;
			break;
		case 3:
			final ProgressDialog progress = new ProgressDialog( this );
			progress.setMessage(
				getString( R.string.getting_track_info )
			);
			progress.setIndeterminate( true );
			progress.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( final DialogInterface dialog )
					{
						// Cancelling the progress dialog stops the lookup and forgets the pending
						// item, so the late result cannot show dialog 2.
						if ( infoTask != null )
						{
							infoTask.cancel( true );
							infoTask = null;
							trackInfoItem = null;
							removeDialog( 3 );
						}
					}
				}
			);
			dialog = progress;
			break;
		default:
			dialog = super.onCreateDialog( id );
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu( final Menu menu )
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(
			R.menu.radio_list_options_menu,
			menu
		);
		// The share item is forced into the action bar. The refresh item survives only when
		// refreshAvailable, and is kept so startRefreshAnimation can act on it.
		if ( shareMenuVisible )
		{
			final MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}
		if ( refreshAvailable )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( refreshSpinning )
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu(
			inflater,
			menu,
			false
		);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(
			this,
			( LinearLayout )findViewById( R.id.contentAdLayout )
		);
	}

	@Override
	protected void onDestroy()
	{
		if ( infoTask != null )
		{
			infoTask.cancel( true );
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item )
	{
		boolean updated = false;
		switch ( item.getItemId() )
		{
		case R.id.refresh:
			// The list position is saved before expanding, so refreshTrackList scrolls back to it
			// when the expanded playlist arrives.
			savePlaybackState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			updated = true;
			break;
		case R.id.share:
			String nowPlaying;
			// Prefers the service's now-playing text unless it is the no_track text, appending the
			// uri for remote items. Otherwise the text is built from the playlist's current item,
			// and the app name is the last fallback.
			if ( ( audioService != null ) && ( audioService.hasTrack() ) )
			{
				nowPlaying = "";
				String title = audioService.getNowPlayingText();
				if ( title != null && title.length() > 0 &&
					!title.equals( getString( R.string.no_track ) ) )
				{
					nowPlaying = getString( R.string.listening_to, title );
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ( currentItem != null && currentItem.isRemote() )
				{
					if ( nowPlaying.length() > 0 )
						nowPlaying += " ";
					nowPlaying += currentItem.uri;
				}
			}
			else if ( playlist != null && playlist.getCurrentIndex() != -1 )
			{
				final AudioItem currentItem = playlist.getCurrentItem();
				nowPlaying = buildNowPlayingText( currentItem );
			}
			else
			{
				nowPlaying = "";
			}
			if ( nowPlaying.length() == 0 )
				nowPlaying = getString( R.string.listening_to, AppNameResolver.resolve( this, appNameId ) );

			final Intent intent = new Intent( Intent.ACTION_SEND );
			intent.setType( "text/plain" );
			intent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
			startActivity( intent );
			updated = true;
			break;
		// Shuffle cases leave updated false, so the superclass also sees these items.
		case R.id.shuffle_mode_off:
			setPlaylistOrder( Playlist.ShuffleMode.SEQUENTIAL, null );
			break;
		case R.id.shuffle_mode_on:
			setPlaylistOrder( Playlist.ShuffleMode.SHUFFLE, null );
			break;
		case R.id.repeat_mode_off:
			if ( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				updated = true;
			}
			break;
		case R.id.repeat_mode_all:
			if ( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				updated = true;
			}
			break;
		case R.id.repeat_mode_single:
			if ( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				updated = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			updated = true;
			break;
		case R.id.stop:
			if ( audioService != null )
			{
				final Intent stopAudio = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass()
				);
				startService( stopAudio );
			}
			updated = true;
			break;
		}
		return updated || super.onOptionsItemSelected( item );
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving here keeps the list position and playback state current for refreshTrackList and
		// later launches.
		savePlaybackState();

		retainedForConfig = false;
	}

	@Override
	protected void onPrepareDialog( final int id, final Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		// Dialog 2 is filled from the trackInfo fields. Each section's heading, rule and text are
		// shown together when its text is non-empty and hidden together otherwise.
		if ( id == 2 )
		{
			if ( showingTrackInfo && trackInfoView != null )
			{
				final TextView titleText = trackInfoView.findViewById( R.id.title_text );
				if ( titleText != null )
				{
					titleText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString( R.string.track_has_no_title ) );
				}
				final View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				final View artistLine = trackInfoView.findViewById( R.id.artist_line );
				final TextView artistText = trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.VISIBLE );
					if ( artistLine != null )
						artistLine.setVisibility( View.VISIBLE );
					if ( artistText != null )
					{
						artistText.setText( trackInfoArtist );
						artistText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.GONE );
					if ( artistLine != null )
						artistLine.setVisibility( View.GONE );
					if ( artistText != null )
						artistText.setVisibility( View.GONE );
				}
				final View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				final View albumLine = trackInfoView.findViewById( R.id.album_line );
				final TextView albumText = trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( albumHeading != null )
						albumHeading.setVisibility( View.VISIBLE );
					if ( albumLine != null )
						albumLine.setVisibility( View.VISIBLE );
					if ( albumText != null )
					{
						albumText.setText( trackInfoAlbum );
						albumText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( albumHeading != null )
						albumHeading.setVisibility( View.GONE );
					if ( albumLine != null )
						albumLine.setVisibility( View.GONE );
					if ( albumText != null )
						albumText.setVisibility( View.GONE );
				}
				final View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				final View yearLine = trackInfoView.findViewById( R.id.year_line );
				final TextView yearText = trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( yearHeading != null )
						yearHeading.setVisibility( View.VISIBLE );
					if ( yearLine != null )
						yearLine.setVisibility( View.VISIBLE );
					if ( yearText != null )
					{
						yearText.setText( trackInfoYear );
						yearText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( yearHeading != null )
						yearHeading.setVisibility( View.GONE );
					if ( yearLine != null )
						yearLine.setVisibility( View.GONE );
					if ( yearText != null )
						yearText.setVisibility( View.GONE );
				}
				final View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				final View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				final TextView shoutcastText = trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.VISIBLE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.VISIBLE );
					if ( shoutcastText != null )
					{
						shoutcastText.setText( trackInfoShoutcast );
						shoutcastText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.GONE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.GONE );
					if ( shoutcastText != null )
						shoutcastText.setVisibility( View.GONE );
				}
				final View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				final View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				final TextView descriptionText = trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.VISIBLE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.VISIBLE );
					if ( descriptionText != null )
					{
						descriptionText.setText( trackInfoDescription );
						descriptionText.setVisibility( View.VISIBLE );
						/*
						 * Restore the saved scroll position.
						 */
						final ScrollView scroller = trackInfoView.findViewById( R.id.scrollview );
						if ( scroller != null )
						{
							// The scroll is posted so it runs after the dialog is laid out; an
							// immediate scrollTo on an unmeasured view would not restore the saved
							// offset.
							scroller.post(
								new Runnable()
								{
									@Override
									public final void run()
									{
										scroller.scrollTo( 0, trackInfoScrollY );
									}
								}
							);
						}
						return;
					}
				}
				else
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.GONE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.GONE );
					if ( descriptionText != null )
						descriptionText.setVisibility( View.GONE );
				}
			}
		}
		else if ( id == 3 )
		{
			// Dialog 3 starts the lookup for trackInfoItem each time it is prepared. Live streams
			// use MediaRequest unless their uri failed before, assets are read from a file
			// descriptor, and other items use RemoteInfoTask.
			final AudioItem item = trackInfoItem;
			if ( item != null )
			{
				if ( item.source.isLive() )
				{
					if ( isNewBadPage( item.uri ) )
					{
						trackInfoItem = item;
						final TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo( final StreamInfo info )
							{
								// A null result marks this stream's uri as bad, so the next info
								// request for it skips the lookup; empty info is shown.
								if ( info == null )
								{
									lastBadHtml = item.uri;
									showTrackInfo( item, StreamInfo.empty() );
									return;
								}
								showTrackInfo( item, info );
							}
						};
						final MediaRequest streamTask = new MediaRequest( streamListener );
						infoTask = streamTask;
						streamTask.execute( new String[] { item.uri } );
						return;
					}
					showTrackInfo( item, StreamInfo.empty() );
					return;
				}
				trackInfoItem = item;
				final TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo( final StreamInfo info )
					{
						showTrackInfo( item, info != null ? info : StreamInfo.empty() );
					}
				};
				if ( item.isAsset() )
				{
					final AssetInfoTask assetInfoTask = new AssetInfoTask( fileListener );
					infoTask = assetInfoTask;
					try
					{
						final String fileName = item.uri;
						final String folder = playlist.folder;
						// The asset path is the playlist folder plus the file name, or the name
						// alone for a null or empty folder. For example, folder music and a.mp3
						// give music/a.mp3.
						final String dataSource = folder != null && !"".equals( folder ) ? folder + "/" + fileName : fileName;
						assetInfoTask.execute( new AssetFileDescriptor[] { getAssets().openFd( dataSource ) } );
						return;
					}
					catch ( final IOException ioe )
					{
						// When the asset cannot be opened, the dialog still completes, showing
						// empty info through a posted call.
						ioe.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if ( handler != null )
						{
							handler.post(
								new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo( item, StreamInfo.empty() );
									}
								}
							);
						}
						return;
					}
				}
				final RemoteInfoTask remoteInfoTask = new RemoteInfoTask( fileListener );
				infoTask = remoteInfoTask;
				remoteInfoTask.execute( new String[] { item.uri } );
				return;
			}
			// Without an item there is nothing to look up, so the progress dialog is removed on
			// the next handler turn.
			if ( handler != null )
			{
				handler.post(
					new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog( 3 );
						}
					}
				);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( final Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult(
		final int requestCode,
		final String[] permissions,
		final int[] results )
	{
		// Codes 1 to 3 come from setSoundWithPermission and use the stored row. The pending pair
		// is cleared afterwards whatever the result, including for other request codes.
		switch ( requestCode )
		{
		case 1:
			if ( results.length > 0 && results[ 0 ] == PackageManager.PERMISSION_GRANTED )
			{
				setRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
			}
			break;
		case 2:
			if ( results.length > 0 && results[ 0 ] == PackageManager.PERMISSION_GRANTED )
			{
				setRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
			}
			break;
		case 3:
			if ( results.length > 0 && results[ 0 ] == PackageManager.PERMISSION_GRANTED )
			{
				setRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
			}
			break;
		default:
			super.onRequestPermissionsResult( requestCode, permissions, results );
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For an expandable playlist the manager's stored status picks the action: EXPANDED
		// re-runs the expansion, and SAVED reloads the saved file with a 24-hour limit.
		if ( playlistExpandable )
		{
			AdHelper.reset();
			final PlaylistStatus status = Radio264755_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylist( 86400000L ); // 24 hours
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( final Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags a configuration change; onPause clears the flag again.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( final Bundle bundle )
	{
		super.onSaveInstanceState( bundle );
		if ( trackInfoItem != null )
		{
			bundle.putParcelable( "GettingTrackInfo", trackInfoItem );
		}
		bundle.putString( "LastBad7Html", lastBadHtml );
		bundle.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// Update the track info scroll position when we save it.
		if ( showingTrackInfo && trackInfoView != null )
		{
			final View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		bundle.putString( "TrackInfoTitle", trackInfoTitle );
		bundle.putString( "TrackInfoAlbum", trackInfoAlbum );
		bundle.putString( "TrackInfoArtist", trackInfoArtist );
		bundle.putString( "TrackInfoYear", trackInfoYear );
		bundle.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		bundle.putString( "TrackInfoDescription", trackInfoDescription );
		bundle.putBoolean(
			"StartProgressWhenActionReady",
			refreshSpinning
		);
		bundle.putBoolean(
			"NeedRefreshAction",
			refreshAvailable
		);
		bundle.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		bundle.putString( "StatusText", statusText );
	}

	/**
	 * Binds only when neither bound nor bind-pending, so a bind already in flight is not doubled.
	 * Each receiver is registered once while its field is null; onStop unregisters it and nulls
	 * the field, so the next start registers again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		streamMode = PodcastPreferences.getPlayerMode( this );

		/*
		 * If there is no service, start and bind it.
		 */
		if ( !serviceBound && !bindPending )
		{
			bindPending = true;
			final Intent startIntent = new Intent(
				"com.mivorio.dev889414.app1043743.audio.action.START",
				null,
				this,
				AudioService.class
			);
			startIntent.putExtra(
				"com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE",
				3
			);
			bindService( startIntent, playbackConnection, Context.BIND_AUTO_CREATE );
		}

		/*
		 * Create the AudioService Receiver.
		 */
		if ( audioServiceReceiver == null )
		{
			final IntentFilter filter = new IntentFilter(
				"com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED"
			);
			filter.addAction( "com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.mivorio.dev889414.app1043743.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{
				broadcastManager.registerReceiver(
					audioServiceReceiver,
					filter
				);
			}
		}

		/*
		 * Create the SetRingtoneService Receiver.
		 */
		if ( ringtoneReceiver == null )
		{
			final IntentFilter filter = new IntentFilter(
				"com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET"
			);
			filter.addAction( "com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				broadcastManager.registerReceiver(
					ringtoneReceiver,
					filter
				);
			}
		}

		/*
		 * Create the PlaylistManager Receiver.
		 */
		if ( playlistReceiver == null )
		{
			final IntentFilter filter = new IntentFilter(
				"com.mivorio.dev889414.app1043743.Radio264755.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
			filter.addAction( "com.mivorio.dev889414.app1043743.Radio264755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.mivorio.dev889414.app1043743.Radio264755.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.mivorio.dev889414.app1043743.Radio264755.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.mivorio.dev889414.app1043743.Radio264755.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
			{
				broadcastManager.registerReceiver(
					playlistReceiver,
					filter
				);
			}
		}

		// Covers the case where the service is still bound from earlier and no connect callback
		// will come.
		updateNowPlaying();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when no save or expansion is already running in the manager.
		if ( playlistExpandable &&
			!Radio264755_PlaylistManager.isSavingOrExpanding( this ) )
		{
			savePlaylistFile();
		}

		/*
		 * Destroy the CacheSyncTask.
		 */
		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// bindPending covers a bind that has not yet connected, so unbindService still matches the
		// earlier bindService call.
		if ( serviceBound || bindPending )
		{
			unbindService( playbackConnection );
			serviceBound = false;
			bindPending = false;
		}
		if ( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver(
				audioServiceReceiver
			);
			audioServiceReceiver = null;
		}
		if ( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver(
				ringtoneReceiver
				);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver(
				playlistReceiver
			);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next updateNowPlaying rewrites the title and looks the
		// seek bar up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady( final int color, final int textColor )
	{
		// A toolbar colour of -1 leaves the controls background alone; the text colour is applied
		// either way, with -1 deriving it from the theme.
		if ( color != -1 )
		{
			toolbarColor = color;
			final LinearLayout layout = findViewById(
				R.id.music_controls
			);
			if ( layout != null )
			{
				layout.setBackgroundColor( toolbarColor );
			}
		}
		applyThemeColor( textColor );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		super.setContentView(
			R.layout.audio_main
		);
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( final Context context, final Intent intent )
		{
			final String action = intent.getAction();
			if ( !"com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				"com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	/**
	 * Applies the manager service's results. A loaded or expanded playlist replaces the field,
	 * gets the default repeat mode and persisted shuffle order, is synced with the service and
	 * redrawn. A failed load falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( final Context context, final Intent intent )
		{
			final String action = intent.getAction();
			boolean bPlayThisTrack = false;
			if ( "com.mivorio.dev889414.app1043743.Radio264755.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// The playing check compares the service's playlist with the old playlist before
				// the field is replaced.
				if ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) ) )
					bPlayThisTrack = true;
				final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				final Playlist newPlaylist = Radio264755_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService( playlist );
					refreshTrackList();
					// The loaded playlist is written back at once, with its freshly applied modes.
					savePlaylistFile();
					if ( bPlayThisTrack )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
					isSeekable();
					showsElapsedTime();
					updateNowPlaying();
					if ( audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
						startBlinking();
					isCachingEnabled();
				}
				return;
			}
			if ( "com.mivorio.dev889414.app1043743.Radio264755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				/*
				 * The request to load failed; expand from scratch.
				 */
				expandPlaylist();
				return;
			}
			if ( "com.mivorio.dev889414.app1043743.Radio264755.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				if ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) ) )
					bPlayThisTrack = true;
				final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				final Playlist newPlaylist = Radio264755_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService( playlist );
					refreshTrackList();
					if ( bPlayThisTrack )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				// The refresh animation stops even when the manager delivered no playlist.
				stopRefreshAnimation();
				return;
			}
			// Only ERROR broadcasts get here. valueOf throws if the STATUS extra is not a
			// PlaylistStatus constant, and ERROR_EXPANDING is the only status that stops the
			// refresh animation.
			if ( !"com.mivorio.dev889414.app1043743.Radio264755.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) &&
				"com.mivorio.dev889414.app1043743.Radio264755.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				final String info = intent.getStringExtra(
					"com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS"
				);
				if ( info != null )
				{
					final PlaylistStatus status = PlaylistStatus.valueOf( info );
					switch ( status )
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( final Context context, final Intent intent )
		{
			isCachingEnabled();
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts, but only while the service is playing
	 * this activity's playlist; broadcasts for any other playlist are dropped.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( final Context context, final Intent intent )
		{
			final String action = intent.getAction();
			if ( !isPlayingPlaylist() )
			{
				/*
				 * This broadcast belongs to another playlist.
				 */
				return;
			}
			if ( "com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED".equals( action ) )
			{
				final String state = intent.getStringExtra(
					"com.mivorio.dev889414.app1043743.extra.STATE"
				);
				intent.getIntExtra(
					"com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE",
					0
				);
				// The STATE extra must name a PlaybackState constant, otherwise valueOf throws.
				// After any handled state the list is redrawn so rows reflect the new state.
				switch ( AudioService.PlaybackState.valueOf( state ) )
				{
				case Preparing:
					if ( audioService != null )
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}
					updatePlayPauseButtons( true );
					stopBlinking();
					if ( seekBar != null )
					{
						seekBar.setProgress( 0 );
					}
					setCurrentTime( "0:00" );
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons( false );
					stopBlinking();
					// Stopping clears the title when statusText holds a message rather than the
					// no_track text.
					if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
					{
						/*
						 * We have some sort of message being
						 * shown.
						 */
						setTrackTitle( "" );
					}
					break;
				case Playing:
					isSeekable();
					showsElapsedTime();
					updateNowPlaying();
					updatePlayPauseButtons( true );
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons( false );
					startBlinking();
					break;
				default:
					break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
				return;
			}
			if ( "com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// POSITION_CHANGED defaults to 0 when the extra is missing, and the seek bar is
				// updated only if it has been looked up.
				if ( seekBar != null )
				{
					final int time = intent.getIntExtra(
						"com.mivorio.dev889414.app1043743.extra.SEEK_POSITION",
						0
					);
					seekBar.setProgress( time );
					setCurrentTime( formatTime( time ) );
					return;
				}
				showsElapsedTime();
				final int time = intent.getIntExtra(
					"com.mivorio.dev889414.app1043743.extra.SEEK_POSITION",
					0
				);
				setCurrentTime( formatTime( time ) );
				return;
			}
			if ( "com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				showsNowPlayingText();
				String nowPlaying = intent.getStringExtra(
					"com.mivorio.dev889414.app1043743.extra.NOW_PLAYING_TEXT"
				);
				// Empty text becomes no_track. Non-empty text is blanked while stopped if a
				// message other than no_track is being shown.
				if ( nowPlaying != null && nowPlaying.length() != 0 )
				{
					if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
					{
						/*
						 * We have some sort of message being
						 * shown.
						 */
						nowPlaying = "";
					}
				}
				else
				{
					nowPlaying = getString( R.string.no_track );
				}
				setTrackTitle( nowPlaying );
				return;
			}
			// Only ERROR broadcasts reach the body, which shows the error message as the title
			// when present.
			if ( !"com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED".equals( action ) &&
				"com.mivorio.dev889414.app1043743.broadcast.ERROR".equals( action ) )
			{
				final String info = intent.getStringExtra(
					"com.mivorio.dev889414.app1043743.extra.ERROR_MESSAGE"
				);
				if ( info != null )
				{
					setTrackTitle( info );
				}
			}
		}
	}
}
