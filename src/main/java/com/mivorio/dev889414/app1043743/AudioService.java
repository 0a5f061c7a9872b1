package com.mivorio.dev889414.app1043743;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a station's playlist with MediaPlayer, bound by the station screens and started with the
 * play, pause, stop, next and previous actions. It reports its state as local broadcasts and shows
 * a notification that reopens the station while a track is on.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.mivorio.dev889414.app1043743.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running service, for the hooks that the PlaylistManagers call.
	 */
	private static AudioService instance;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The kind of player that the last client asked for; the stations set 3.
	 */
	public int playerType;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean autoPlay;
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A PlaylistManager loaded a playlist. A PLAY request that waits for this playlist (one sent
	 * from a PendingIntent while the service had another or none) plays it now.
	 */
	static void onPlaylistLoaded(final Playlist loaded)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				if ( service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId) )
				{
					service.pendingPlaylistId = null;
					service.playlist = loaded;
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	/**
	 * A PlaylistManager replaced this playlist by its expansion. A stopped service lets go of the
	 * old list, so it plays the new one once a station hands it over.
	 */
	static void onPlaylistExpanded(final Playlist replaced)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				if ( service != null && service.isStopped() && replaced != null && replaced.isSameAs(service.playlist) )
				{
					service.playlist = null;
				}
			}
		});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if ( ACTION_PLAY.equals(action) )
		{
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if ( playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)) )
			{
				// The playlist is not here: its manager loads it, and onPlaylistLoaded plays it.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try
				{
					loadIntent.send();
				}
				catch ( PendingIntent.CanceledException e )
				{
					pendingPlaylistId = null;
					broadcastError(e.toString());
				}
			}
			else if ( state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index)) )
			{
				player.start();
				setState(PlaybackState.Playing);
			}
			else
			{
				play(index);
			}
		}
		else if ( ACTION_PAUSE.equals(action) )
		{
			if ( state == PlaybackState.Playing )
			{
				player.pause();
				setState(PlaybackState.Paused);
				broadcastPosition();
			}
		}
		else if ( ACTION_STOP.equals(action) )
		{
			resetPosition();
		}
		else if ( ACTION_NEXT.equals(action) )
		{
			if ( playlist != null && playlist.next(Playlist.AddMode.MANUAL) )
			{
				play(playlist.getCurrentIndex());
			}
		}
		else if ( ACTION_PREVIOUS.equals(action) )
		{
			if ( playlist != null && playlist.size() > 0 )
			{
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		resetPosition();
		if ( instance == this )
		{
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Plays the track at index; an index that is not in the list plays the current track, or the
	 * first.
	 */
	private void play(int index)
	{
		if ( playlist == null || playlist.size() == 0 )
		{
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if ( !playlist.isValidIndex(index) )
		{
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		releaseMediaPlayer();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if ( item.isAsset() )
			{
				String folder = playlist.folder;
				AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
				try
				{
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				finally
				{
					fd.close();
				}
			}
			else
			{
				player.setDataSource(item.uri);
			}
			setState(PlaybackState.Preparing);
			broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
			broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
			showNotification();
			player.prepareAsync();
		}
		catch ( IOException | RuntimeException e )
		{
			resetPosition();
			broadcastError(e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At the end of a track the playlist moves on by its repeat and shuffle modes; at the end of
	 * the list the service stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if ( playlist != null && playlist.next(Playlist.AddMode.AUTOMATIC) )
		{
			play(playlist.getCurrentIndex());
		}
		else
		{
			resetPosition();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		resetPosition();
		broadcastError("MediaPlayer error " + what + " (" + extra + ")");
		return true;
	}

	/**
	 * Stops playback and frees the player, so the track starts again from its beginning; the
	 * playlist and its current track stay.
	 */
	public void resetPosition()
	{
		releaseMediaPlayer();
		if ( state != PlaybackState.Stopped )
		{
			setState(PlaybackState.Stopped);
		}
		stopForeground(true);
	}

	private void releaseMediaPlayer()
	{
		if ( player != null )
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if ( playlist != null )
		{
			playlist.playbackState = newState;
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcastPosition()
	{
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
	}

	private void broadcastError(String message)
	{
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The notification reopens the playlist's station on its current track.
	 */
	private void showNotification()
	{
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getNowPlayingText())
			.setContentText(playlist.title)
			.setOngoing(true);
		// A playlist that names no station opens the launcher.
		Intent open = playlist.ownerClassName != null ? new Intent().setClassName(this, playlist.ownerClassName)
			: getPackageManager().getLaunchIntentForPackage(getPackageName());
		open.putExtra("fromNotification", true)
			.putExtra("AutoPlayTrack", playlist.getCurrentIndex())
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		startForeground(NOTIFICATION_ID, builder.build());
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Hands the service a playlist; with auto play on, it starts on the playlist's current track.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if ( autoPlay && playlist != null && state == PlaybackState.Stopped )
		{
			play(playlist.getCurrentIndex());
		}
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem()
	{
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean hasTrack()
	{
		return state != PlaybackState.Stopped;
	}

	/**
	 * True while a track is on from the network rather than from the app's own files.
	 */
	public boolean isStreaming()
	{
		AudioItem item = getCurrentItem();
		return hasTrack() && item != null && item.isRemote();
	}

	/**
	 * The position in the track in milliseconds, or -1 when no track is on.
	 */
	public int getPosition()
	{
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
	}

	/**
	 * The current track's title, its uri when it has none, or "" with no track.
	 */
	public String getNowPlayingText()
	{
		AudioItem item = getCurrentItem();
		if ( item == null )
		{
			return "";
		}
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if ( playlist != null )
		{
			playlist.repeatMode = mode;
		}
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}
}
