/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with play, pause and stop controls, a time display and a seek bar. The playlist is either built
 * here from parallel resource arrays or loaded and expanded by Radio264774_PlaylistManager. That
 * manager answers through local broadcasts that PlaylistManagerReceiver turns into a new playlist,
 * a redrawn list and a hand-over to the service. Service bindings and the three local receivers
 * are created in onStart and released in onStop, and AudioServiceReceiver keeps the title, time
 * and buttons in step with the service's broadcasts. Row context menus open a track-info flow
 * (progress dialog 3, then info dialog 2), a ringtone, notification or alarm flow that asks for
 * two permissions in turn, sharing and audio-cache actions. Dialog and status fields survive
 * recreation through onSaveInstanceState and onCreate, which use the same bundle keys.
 */
package com.mivorio.dev889414.app1043743;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.graphics.Color;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Listens for clicks itself and acts as PlaylistAdapter's item-click and context-menu listener, so
 * row taps reach onItemClick and row menus reach onCreateItemContextMenu and
 * onContextItemSelected.
 */
public class Radio264774 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

  /**
   * Static, so every instance shares one checker; isParentReachable queries it with the "material"
   * key.
   */
  private static MivorioActivity.ActivityState parentChecker = new MivorioActivity.ActivityState();

  private static boolean initialized = true;

  /**
   * Lower-casing "Radio" and appending the suffix gives "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * WHITE acts as a "not yet set" marker: onCreate replaces it with
   * AppNameResolver.getAppNameResId, and share text later passes the value to
   * AppNameResolver.resolve.
   */
  int accentColor = Color.WHITE;
  /**
   * Both pending values are -1 when no sound request is in progress. They carry the menu group (1
   * ringtone, 2 notification, 3 alarm) and the playlist position across the settings screen and
   * the permission prompt.
   */
  private int pendingPermissionCode = -1;
  private int pendingRingtoneType = -1;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Set in onServiceConnected. serviceBound turns true once connected, and serviceBinding is true
   * from the bind request on, so onStart never binds twice and onStop knows whether to unbind.
   */
  private AudioService audioService;
  private boolean serviceBound;
  private boolean serviceBinding;
  private LocalBroadcastManager broadcastManager;
  /**
   * Null until cacheConnection connects; while null, each cache action falls back to starting
   * AudioCacheService with an explicit intent.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * Cancelled and cleared in onStop so a finished sync cannot redraw a stopped activity.
   */
  private SyncTask cacheSyncTask;
  private AudioCacheController cacheController;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private int toolbarColor = 0xdfffffff;
  private int toolbarTextColor = 0xdfffffff;
  private int toolbarSwatchColor;
  /**
   * Gate which row menu entries onCreateItemContextMenu adds and which actions
   * onContextItemSelected honours; with these starting values only info and share appear.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;
  /**
   * True when the playlist comes from Radio264774_PlaylistManager rather than being built inline;
   * it also controls saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Decides whether the refresh menu item is kept; it is saved and restored with the instance
   * state.
   */
  private boolean refreshNeeded;
  /**
   * Captured in onCreateOptionsMenu; null before the menu exists or when refresh was removed.
   */
  private MenuItem refreshItem;
  /**
   * autoPlayTrack (-1 means none) and autoPlayPending are consumed once, as soon as both the
   * playlist and the service are available, in refreshPlaylistAdapter or onServiceConnected.
   */
  private boolean autoPlayPending;
  private Playlist playlist;
  private PlayerMode streamMode = PlayerMode.STREAM;
  private Toast toast = null;
  private int autoPlayTrack = -1;
  /**
   * Set when the refresh spinner is wanted before the menu item exists, so onCreateOptionsMenu can
   * show it later.
   */
  private boolean refreshProgressWanted;
  /**
   * Mirrors the last text passed to setTrackTitle so it can be restored after recreation and
   * compared with the no-track string.
   */
  private String statusText;
  private boolean retainingInstance;
  /**
   * Toggles the time view while playback is paused; progressBlinkOn holds the current phase.
   */
  private BlinkController progressBlinker;
  private boolean progressBlinkOn = false;
  /**
   * Built on the thread that constructs the activity, the main thread, so task callbacks post UI
   * work through it.
   */
  private final Handler handler = new Handler();
  private Runnable progressUpdater;
  /**
   * Rotation of the default display at creation time, or -1 if no display was returned.
   */
  private int displayRotation = -1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The recycler lookup below dereferences its result directly, so the layout must be in place
    // once the base onCreate returns.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio264774_activity_title);

    // Replaces the placeholder with the radio control layout. -1 equals View.NO_ID, so the
    // inflated root keeps the id declared in its own layout, and the stub is hidden if inflation
    // gives nothing back.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      //noinspection ConstantConditions
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Each tick shows or hides the elapsed time and flips the phase; nothing happens until the
    // time view has been looked up.
    progressBlinker = new BlinkController(new Runnable() {
      @Override
      public void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
          progressBlinkOn = !progressBlinkOn;
        }
      }
    });

    // Polls the service once a second and reposts itself only while isPlaying is true, so the loop
    // ends by itself on pause or stop. A position of -1 means the service has none and is shown as
    // 0:00; the reposting view is the seek bar when present, else the time view.
    progressUpdater = new Runnable() {
      @Override
      public void run() {
        if (audioService != null) {
          if (seekBar != null) {
            int newPosition = audioService.getPosition();
            if (newPosition != -1) {
              seekBar.setProgress(newPosition);
              setTimeText(TimeFormatter.format(newPosition));
            } else {
              seekBar.setProgress(newPosition);
              setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
              seekBar.postDelayed(this, 1000);
            }
          } else {
            int newPosition = audioService.getPosition();
            if (newPosition != -1) {
              setTimeText(TimeFormatter.format(newPosition));
            } else {
              setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
              currentTimeView.postDelayed(this, 1000);
            }
          }
        }
      }
    };

    // Buttons are looked up once and reused; all of them route to onClick below.
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = findViewById(R.id.recycler);
    // Row updates never change the RecyclerView's own size, so fixed size lets it skip
    // re-measuring on adapter changes.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Only replaces the marker value, so a value already set is kept.
    if (accentColor == Color.WHITE) {
      accentColor = AppNameResolver.getAppNameResId(this);
    }

    // True when the info dialog was showing or a fetch was in flight before recreation; it forces
    // an immediate playlist reload below.
    boolean trackInfoPending = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoPending = showingTrackInfo;
      // Keys here must match those written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshProgressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // AutoPlayTrack names a row to start once playback becomes possible; -1 means none.
    Intent intent = this.getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // Skips a new request while the manager is still loading or expanding, for example after
    // rotation; the result then arrives through PlaylistManagerReceiver.
    if (!Radio264774_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio264774_track_types, R.array.Radio264774_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // A max age of 0 forces a fresh load when track info is involved; otherwise a saved
        // playlist up to one day old (86,400,000 ms) may be reused.
        requestPlaylistLoad(showingTrackInfo || trackInfoPending ? 0 : DateUtils.DAY_IN_MILLIS);
      } else {
        // Builds the playlist inline from four parallel resource arrays, with repeat off and the
        // persisted shuffle mode; ownerClassName records this activity class.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio264774/radio_playlist_1043743_889414_264774";
        builder = builder.addTracks(this, R.array.Radio264774_track_files, R.array.Radio264774_track_titles,
                R.array.Radio264774_track_descriptions, R.array.Radio264774_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshPlaylistAdapter();
      }
    } else {
      // Only a fresh start recomputes these; after recreation the values restored from the bundle
      // are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio264774_track_types, R.array.Radio264774_track_files);
        refreshNeeded = playlistExpandable;
      }
      // Shows the refresh spinner for an expansion already running; if the menu is not built yet,
      // updateRefreshItem defers it.
      if (Radio264774_PlaylistManager.isExpanding(this)) {
        updateRefreshItem();
      }
    }
    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (d != null) {
      displayRotation = d.getRotation();
    }
    // Passing WHITE makes applyToolbarColor take the colour from the toolbar theme.
    applyToolbarColor(Color.WHITE);
  }

  @Override
  public void onItemClick(int position) {
    // RecyclerView.NO_POSITION is -1, so negative positions are ignored.
    if (position >= 0) {
      playTrack(position);

      // Analytics values
      String eventName = getEventName();
      String labelValue = getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onClick(View v) {
    // Guard against stupidity...
    if (v == null) {
      return;
    }

    int viewId = v.getId();
    // Hands this playlist to the service first, then sends the play command with the current
    // index, or 0 without a playlist; player type 3 is set both on the service and in the intent.
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
        startService(playIntent);

        // Analytics values
        String eventName = getEventName();
        String labelValue = getActivityTitleForAnalytics();
      }
    }
    else if (viewId == R.id.pause) {
      // Pause and stop are sent through startService with the service's own action strings and do
      // nothing while the service is not bound.
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    }
    else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    }
    else if (viewId == R.id.prev) {
      // When the service holds this playlist it moves to the previous track itself; otherwise only
      // the local cursor moves and the list is redrawn, and a toast appears when there is no
      // playlist.
      if (isPlayingThisPlaylist()) {
        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(prevIntent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      } else if (playlist != null) {
        playlist.next(Playlist.AddMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode resolved by
      // getPlaylistShuffleMode.
      Playlist.ShuffleMode mode = getPlaylistShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (viewId == R.id.indicator_repeat) {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode counts as
      // OFF, so the first tap selects ONE_TRACK.
      Playlist.RepeatMode current = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (current) {
        case OFF: {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS: {
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // Items are added with the playlist position as item id and the action as group id; -1 is not
    // a valid position, so such items go to the base class.
    int position = menuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }

    switch (menuItem.getGroupId()) {
      // Storing pendingItem before showDialog(3) matters: onPrepareDialog for dialog 3 reads it to
      // start the metadata fetch.
      case 6: {
        if (playlist != null) {
          AudioItem playlistItem = playlist.getItem(position);
          if (playlistItem != null) {
            boolean isLive = playlistItem.source.isLive();
            pendingItem = playlistItem;
            showDialog(3);
          }
        }
        return true;
      }
      case 1: {
        // With WRITE_SETTINGS already allowed it goes straight to the storage-permission step;
        // otherwise the user is first sent to the system settings screen, and onActivityResult
        // continues from there.
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, position);
          } else {
            requestWriteSettings(1, position);
          }
        }
        return true;
      }
      case 2: {
        if (notificationAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, position);
          } else {
            requestWriteSettings(2, position);
          }
        }
        return true;
      }
      case 3: {
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, position);
          } else {
            requestWriteSettings(3, position);
          }
        }
        return true;
      }
      // Share text comes from describeTrack, with the app name used if the text is empty; the
      // chooser starts only when an intent was built.
      case 4: {
        Intent sendIntent = null;
        if (shareAllowed) {
          if (this.playlist != null) {
            AudioItem playlistItem = this.playlist.getItem(position);
            if (playlistItem != null) {
              String message = describeTrack(playlistItem);
              if (message.length() == 0) {
                message = getString(R.string.listening_to, AppNameResolver.resolve(this, accentColor));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        return true;
      }
      // Queues a download that starts playback when done. The PLAY intent for this position is
      // wrapped in a PendingIntent for the cache service to fire, and a second PendingIntent lets
      // the audio service reload the playlist file if needed. Live and non-downloadable items are
      // skipped.
      case 11: {
        Playlist playlist = this.playlist;
        if (playlist != null) {
          AudioItem playlistItem = playlist.getItem(position);
          if (playlistItem != null) {
            if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
              // Each PendingIntent gets its own IdGenerator request code, so the system does not
              // reuse an earlier PendingIntent with matching request code and intent.
              int alarmRequestCode = IdGenerator.next();
              String title = playlistItem.title;
              Intent playIntent = new Intent("com.mivorio.dev889414.app1043743.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
              if (playlist != null) {
                playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_MANAGER_PREFIX", Radio264774_PlaylistManager.getActionPrefix());
              // In the case AudioService needs to reload the playlist, pass the play and load pending intents
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TITLE", title);
              }
              Intent playlistIntent = Radio264774_PlaylistManager.createLoadIntent(this, "Radio264774_playlist.json");
              playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
              PendingIntent alarmIntent = PendingIntent.getService(this, alarmRequestCode, playIntent, 0);
              if (alarmIntent != null) {
                if (audioCacheService != null) {
                  audioCacheService.startDownload(playlistItem.uri, false, true, alarmIntent);
                } else {
                  Intent intent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", playlistItem.uri);
                  intent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY_INTENT", alarmIntent);
                  startService(intent);
                }
                // Leaves the switch so the method ends after the code below and returns true.
                break;
              }
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        return true;
      }
      // Plain download with no autoplay, again only for downloadable items that are not live
      // streams.
      case 12: {
        Playlist playlist = this.playlist;
        if (playlist != null) {
          AudioItem playlistItem = playlist.getItem(position);
          if (playlistItem != null) {
            if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.download(playlistItem.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", playlistItem.uri);
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        return true;
      }
      case 13: {
        // Cancelling needs the bound cache service; with no binding nothing happens.
        if (playlist != null && audioCacheService != null) {
          AudioItem playlistItem = playlist.getItem(position);
          if (playlistItem != null) {
            audioCacheService.cancelDownload(playlistItem.uri);
          }
        }
        return true;
      }
      case 14:
      case 15: {
        // Ends through the shared tail below, which returns true.
        playTrack(position);
        break;
      }
      case 16: {
        // Pauses only when this row is the current track of the playlist the service holds, and
        // turns autoplay off so the service does not move on by itself.
        if (audioService != null) {
          boolean isCurrent = false;
          if (playlist != null) {
            isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          }
          if (isCurrent) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        return true;
      }
      case 17: {
        // Same check as pause, but sends the stop command.
        if (audioService != null) {
          boolean isCurrent = false;
          if (playlist != null) {
            isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          }
          if (isCurrent) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
        }
        return true;
      }
      case 18: {
        // For the current track the service position is reset as well as the stored cache
        // progress; for any other row only the cache progress is reset, which needs the cache
        // service. The list is redrawn only if something changed.
        if (audioService != null && playlist != null) {
          boolean isCurrent = false;
          boolean didSomething = false;
          isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (isCurrent) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getUri(position), 0);
            }
            didSomething = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getUri(position), 0);
              didSomething = true;
            }
          }
          if (didSomething) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      }
      case 19: {
        // Deletes the cached file through the bound service or, when unbound, through a DELETE
        // intent.
        Playlist playlist = this.playlist;
        if (playlist != null) {
          AudioItem playlistItem = playlist.getItem(position);
          if (playlistItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(playlistItem.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", playlistItem.uri);
              startService(intent);
            }
          }
        }
        return true;
      }
      default: {
        return super.onContextItemSelected(menuItem);
      }
    }
    // Analytics values
    String eventName = getEventName();
    String labelValue = getActivityTitleForAnalytics();
    return true;
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Builds a menu only for a valid row. Each item's id carries the position, which
    // onContextItemSelected reads back, and the ringtone entry also needs telephony.
    if ((playlist != null && playlist.isValidIndex(position))) {
      AudioItem playlistItem = playlist.getItem(position);
      if (playlistItem != null) {
        menu.setHeaderTitle(playlistItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Applies the mode to this playlist and to the service's playlist (which may be the same
   * object), then persists it under PLAYLIST_MODE. commit writes synchronously; a null or empty
   * message suppresses the toast, as the menu handlers do.
   */
  @SuppressLint("CommitPrefEdits")
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist otherPlaylist = null;
    if (audioService != null) {
      otherPlaylist = audioService.getPlaylist();
    }
    if (otherPlaylist != null) {
      otherPlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Updates the service through its setter and the local playlist field, then persists the mode
   * under REPEAT_MODE.
   */
  @SuppressLint("CommitPrefEdits")
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    streamMode = PodcastPreferences.getPlayerMode(this);
    // BIND_AUTO_CREATE creates the service if it is not running; the START action and player type
    // 3 go with the bind intent.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent playIntent = new Intent("com.mivorio.dev889414.app1043743.audio.action.START", null, this, AudioService.class);
      playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
      bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only when null; onStop unregisters and nulls it, so each start
    // and stop pair registers it exactly once.
    if (audioServiceReceiver == null) {
      IntentFilter updateFilter = new IntentFilter("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED");
      updateFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED");
      updateFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED");
      updateFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED");
      updateFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.ERROR");
      updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, updateFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter updateFilter = new IntentFilter("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET");
      updateFilter.addAction("com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR");
      updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, updateFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter updateFilter = new IntentFilter("com.mivorio.dev889414.app1043743.Radio264774.PlaylistManager.broadcast.PLAYLIST_LOADED");
      updateFilter.addAction("com.mivorio.dev889414.app1043743.Radio264774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      updateFilter.addAction("com.mivorio.dev889414.app1043743.Radio264774.PlaylistManager.broadcast.PLAYLIST_SAVED");
      updateFilter.addAction("com.mivorio.dev889414.app1043743.Radio264774.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      updateFilter.addAction("com.mivorio.dev889414.app1043743.Radio264774.PlaylistManager.broadcast.ERROR");
      updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, updateFilter);
      }
    }
    // On a first start the service is usually not connected yet; onServiceConnected repeats this
    // sync once it is.
    syncPlayerState();
  }

  /**
   * Acts only while the service holds this playlist. The title is refreshed only when the title
   * view was cleared (onStop and playTrack clear it), and the one-second progress loop is started
   * while playing.
   */
  private void syncPlayerState() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      updateControls(audioService.isPlaying());
    }
  }

  /**
   * "Playing" here means the service holds an equivalent playlist by isSameAs, whether or not
   * audio is actually running.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Looks up the seek bar lazily, zeroes it and resets the time text to 0:00.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private void setTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Saves an expandable playlist on stop unless the manager is already saving or expanding it.
    if ((playlistExpandable) && !(Radio264774_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding is also needed while a bind is still pending, because bindService has already
    // registered the connection.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so the next start looks them up again and refreshes the title.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  private void hideRefreshProgress() {
    if (refreshItem != null) {
      // Collapsing the action view removes the refresh spinner; clearing the flag stops
      // onCreateOptionsMenu from showing it again.
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshProgressWanted = false;
  }

  private void updateControls(boolean show) {
    // true means "playing": the pause button shows and play hides. It is forced to false unless
    // the service holds this playlist.
    show = show && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (show) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (show) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTrackTitle(String trackTitle) {
    // statusText is stored even when the view cannot be found, so the text survives into the saved
    // state.
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }
    // The first call creates the adapter with this activity as its three listeners; later calls
    // only swap in the current playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
          playlist, R.layout.audio_list_row_radio264774));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // getPreferences is this activity's private file, separate from the named file getPrefs uses;
    // listIndex comes from savePlaybackState.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null) {
      int position = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on another playlist.
        // Example: autoPlayTrack 2 with a stopped service calls playTrack(2); the request is then
        // cleared even if nothing was played.
        if ((audioService.isStopped()) || (audioService.isPaused() && !isCurrentPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || (audioService.isPaused() && !isCurrentPlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Named file holding the shuffle and repeat modes written by setShuffleMode and setRepeatMode.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev889414.app1043743.AudioActivity",
        MODE_PRIVATE);
  }

  /**
   * Order of precedence: this playlist, then the service, then the saved preference, then
   * SEQUENTIAL. A saved value must be a ShuffleMode name, since valueOf throws otherwise.
   */
  private Playlist.ShuffleMode getPlaylistShuffleMode() {
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
    }
    if (mode == null) {
      String saved = getPrefs().getString("PLAYLIST_MODE", null);
      mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  private void savePlaybackState() {
    if (layoutManager == null) {
      return;
    }
    // Stores the first fully visible row, or 0 when none is fully visible, for
    // refreshPlaylistAdapter to scroll back to, plus the playlist's state and current index.
    int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstVisibleItem == RecyclerView.NO_POSITION) {
      firstVisibleItem = 0;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) {
      return;
    }
    editor.putInt("listIndex", firstVisibleItem);
    if (playlist != null) {
      editor.putString("playerState", playlist.playbackState.name());
      editor.putInt("currentTrack", playlist.getCurrentIndex());
    }
    editor.commit();
  }
  /**
   * Receives stream details for live items. The result is moved to the main thread through the
   * handler, with a null result replaced by StreamInfo.empty() so fillTrackInfo takes its
   * no-details branch.
   */
  class StreamInfoListener implements TrackInfoTask.Listener {
    private Radio264774 activity;
    private AudioItem item;
    private StreamInfoListener(Radio264774 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    public void onMediaRequestStart(MediaRequest sender) {
    }

    @Override
    public void onTrackInfo(final StreamInfo streamInfo) {
      if (activity != null && handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            StreamInfo info = streamInfo;
            if (info == null) {
              info = StreamInfo.empty();
            }
            showTrackInfo(item, info);
          }
        });
      }
    }
  }

  /**
   * Closes the progress dialog and tells the user there is no current track; it is posted when
   * dialog 3 opens with no pending item.
   */
  class NoTrackAction implements Runnable {
    private Radio264774 activity;
    private NoTrackAction(Radio264774 activity) {
      this.activity = activity;
    }
    @Override
    public void run() {
      removeDialog(3);
      showToast(getString(R.string.no_current_track));
    }
  }

  /**
   * Closes the progress dialog and shows the failure text, with the item title in quotes when it
   * has one: an item titled Evening gives the failure text followed by "Evening".
   */
  class TrackInfoFailure implements Runnable {
    private Radio264774 activity;
    private AudioItem item;
    private TrackInfoFailure(Radio264774 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    @Override
    public void run() {
      removeDialog(3);
      String title = "";
      if (this.item != null && this.item.title != null) {
        title = this.item.title;
      }
      String message = getString(R.string.get_track_info_failure);
      if (title.length() > 0) {
        message = message + " \"" + title + "\"";
      }
      showToast(message);
    }
  }

  /**
   * Metadata callback for non-live items. The pending fields are cleared at once and the dialog
   * update is posted to the main thread. The item title stands in for an empty metadata title; if
   * all five fields end up empty only a toast appears, and a null result opens the dialog with
   * just the item title.
   */
  class TrackMetadataListener implements TrackInfoTask.Listener {
    private Radio264774 activity;
    private AudioItem item;
    private TrackMetadataListener(Radio264774 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
      pendingItem = null;
      infoTask = null;
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
            if (trackInfo != null) {
                trackInfoTitle = trackInfo.getTitle().isEmpty() ? item.title : trackInfo.getTitle();
                trackInfoAlbum = trackInfo.album;
                trackInfoArtist = trackInfo.artist;
                trackInfoYear = trackInfo.year;
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
              if (trackInfoTitle.isEmpty() && trackInfoAlbum.isEmpty()
                      && trackInfoArtist.isEmpty() && trackInfoYear.isEmpty()
                      && trackInfoDescription.isEmpty()) {
                showToast(getString(R.string.get_track_info_failure));
                return;
              }
            } else {
              trackInfoTitle = item.title;
              trackInfoAlbum = "";
              trackInfoArtist = "";
              trackInfoYear = "";
              trackInfoShoutcast = "";
              trackInfoDescription = "";
            }
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        });
      }
    }

    /**
     * Errors end the fetch the same way and post the failure toast for this item.
     */
    @Override
    public void onError(String message, int code) {
      pendingItem = null;
      infoTask = null;
      if (handler != null) {
        handler.post(new TrackInfoFailure(Radio264774.this, item));
      }
    }
  }

  /**
   * Clears the fetch state and then, on the main thread, replaces the progress dialog with the
   * info dialog scrolled to the top.
   */
  private void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      final AudioItem message = item;
      final StreamInfo info = streamInfo;
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          fillTrackInfo(message, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isDifferentHtml(message.uri);
        }
      });
    }
  }

  /**
   * True for a non-null URL that differs from lastBadHtml; onPrepareDialog uses it to decide
   * whether to request stream details.
   */
  private boolean isDifferentHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
    String metadata = "";
    // StreamInfo.empty() is compared by reference, so only a real result adds stream data. The
    // title becomes the item title, two line breaks and the stream title, and the block lists
    // status (non-zero means online), current and unique listeners, peak, maximum and bitrate.
    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
      String newLine = System.getProperty("line.separator");
      trackInfoTitle = item.title;
      if (streamInfo.getTitle().length() > 0) {
        trackInfoTitle += newLine + newLine + streamInfo.getTitle();
      }
      metadata = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
          + newLine + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
          + newLine + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
          + newLine + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
          + newLine + getString(R.string.metadata_bitrate, streamInfo.bitrate);
    } else {
      trackInfoTitle = item.title;
    }
    trackInfoShoutcast = metadata;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when it cannot use the
   * saved file, which leads to expandPlaylist.
   */
  private void requestPlaylistLoad(long maxAge) {
    String playlistName = "Radio264774_playlist.json";
    String actionName = "com.mivorio.dev889414.app1043743.Radio264774.PlaylistManager.action.LOAD";
    Intent playlistIntent = new Intent(actionName, null, this, Radio264774_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", playlistName);
    playlistIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(playlistIntent);
  }

  private void savePlaylist() {
    String playlistName = "Radio264774_playlist.json";
    String actionName = "com.mivorio.dev889414.app1043743.Radio264774.PlaylistManager.action.SAVE";
    Intent playlistIntent = new Intent(actionName, null, this, Radio264774_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", playlistName);
    // The intent carries only the file name, so the playlist is handed over through the manager's
    // static slot before the service starts.
    Radio264774_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }

  /**
   * Leaves an empty playlist shell in the manager, which fills it from the four resource arrays
   * and saves it afterwards; the application context is used for the intent, and the refresh
   * spinner is shown.
   */
  private void expandPlaylist() {
    String playlistName = "Radio264774_playlist.json";
    String actionName = "com.mivorio.dev889414.app1043743.Radio264774.PlaylistManager.action.EXPAND";
    Intent playlistIntent = new Intent(actionName, null, this.getApplicationContext(), Radio264774_PlaylistManager.class);
    // Populate the playlist here
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio264774/radio_playlist_1043743_889414_264774";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio264774_PlaylistManager.setCurrentPlaylist(builder.build());
    playlistIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264774_track_files);
    playlistIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264774_track_titles);
    playlistIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264774_track_descriptions);
    playlistIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264774_track_types);
    playlistIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", playlistName);
    playlistIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);
    updateRefreshItem();
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony being present; PHONE_TYPE_NONE means the
    // device has no phone radio.
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private boolean canWriteSettings() {
    // Before API 23 WRITE_SETTINGS is granted at install time, so no runtime check is needed.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Second step of the sound flow: needs WRITE_EXTERNAL_STORAGE. The pending values are stored
   * first because a rationale dialog or a permission prompt may come in between, and
   * permissionCode doubles as the request code that onRequestPermissionsResult switches on.
   */
  private void setRingtoneWithPermission(int permissionCode, int ringtoneType) {
    pendingPermissionCode = permissionCode;
    pendingRingtoneType = ringtoneType;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    // Reads the field rather than the parameter, so the request code is whatever
                    // was pending when OK is pressed.
                    ActivityCompat.requestPermissions(Radio264774.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE: {
                    pendingPermissionCode = -1;
                    pendingRingtoneType = -1;
                    break;
                  }
                  default: {
                    pendingPermissionCode = -1;
                    pendingRingtoneType = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
      }
    } else {
      // Permission already held: maps code 1, 2 or 3 to the matching RingtoneManager type and
      // clears the pending request.
      switch (permissionCode) {
        case 1: {
          setTrackAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setTrackAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setTrackAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingPermissionCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * First step of the sound flow: sends the user to this app's WRITE_SETTINGS screen with request
   * code 50, which onActivityResult handles; Cancel, other buttons or dismissal clear the pending
   * request.
   */
  private void requestWriteSettings(int permissionCode, int ringtoneType) {
    pendingPermissionCode = permissionCode;
    pendingRingtoneType = ringtoneType;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                writeIntent.setData(Uri.parse("package:com.mivorio.dev889414.app1043743"));
                startActivityForResult(writeIntent, 50);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
                break;
              }
              default: {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingPermissionCode = -1;
            pendingRingtoneType = -1;
          }
        });
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
   * telephony (needed only for TYPE_RINGTONE). SetRingtoneService then gets the item, the playlist
   * folder and the type, and replies through SetRingtoneReceiver.
   */
  private void setTrackAsRingtone(int position, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem playlistItem = null;
        if (playlist.isValidIndex(position)) {
          playlistItem = playlist.getItem(position);
        }
        if (playlistItem != null) {
          if (!playlistItem.source.isLive()) {
            if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              Intent setIntent = new Intent(this, SetRingtoneService.class);
              setIntent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_ITEM", playlistItem);
              setIntent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setIntent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(setIntent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Builds share text. Title "Song", album "A", year "1999" and no artist give "Song (A, 1999)";
   * remote items append a space and the URI; with no title the URI alone is used, or an empty
   * string. The result is always wrapped in the listening_to string.
   */
  private String describeTrack(AudioItem playlistItem) {
    String title = playlistItem != null ? playlistItem.title : "";
    if (title != null && title.length() > 0) {
      boolean hasAlbum = (playlistItem.album != null && playlistItem.album.length() > 0);
      boolean hasArtist = (playlistItem.artist != null && playlistItem.artist.length() > 0);
      boolean hasYear = (playlistItem.year != null && playlistItem.year.length() > 0);

      if (hasAlbum || hasArtist || hasYear) {
        title = playlistItem.title + " (";
        if (hasAlbum) {
          title = title + playlistItem.album;
          if (hasArtist) {
            title = title + ", " + playlistItem.artist;
          }
          if (hasYear) {
            title = title + ", " + playlistItem.year;
          }
        } else if (hasArtist) {
          title = title + playlistItem.artist;
          if (hasYear) {
            title = title + ", " + playlistItem.year;
          }
        } else {
          title = title + playlistItem.year;
        }
        title = title + ")";
      }
      if (playlistItem.isRemote()) {
        if (title.length() > 0) {
          title = title + " ";
        }
        title = title + playlistItem.uri;
      }
    } else {
      String url = playlistItem != null ? playlistItem.uri : "";
      if (url != null && url.length() > 0) {
        title = playlistItem != null ? playlistItem.uri : "";
      } else {
        title = "";
      }
    }
    return getString(R.string.listening_to, title);
  }

  /**
   * True only when the cache service is bound, the name is non-empty and the cached file exists on
   * disk.
   */
  private boolean isFileCached(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCachePath(fileName)).exists();
  }

  /**
   * Reconciles each cache entry of this playlist with network conditions and the service's state
   * on a worker thread; the activity field must be set before execute, because nothing else
   * assigns it.
   */
  final class SyncTask extends AsyncTask {
    Radio264774 activity;
    @Override
    protected Object doInBackground(Object... params) {
      Playlist currentPlaylist = activity.playlist;
      boolean isChanged = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // Pinning depends on NetworkUtils.isDownloadAllowed, while queued downloads are started
        // only when isCacheAllowed is true.
        boolean isWifi = NetworkUtils.isDownloadAllowed();
        boolean isOnline = NetworkUtils.isCacheAllowed();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service holds another playlist, the placeholder from AudioItem.empty() stands
          // in for the current item.
          AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.uri;
              boolean isCurrent = item.isSameAs(current);
              if (activity.audioCacheService.hasCacheEntry(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                // A pinned entry is unpinned when its file is gone or pinning is not allowed. A
                // downloaded, unpinned entry is pinned if its file exists and pinning is allowed,
                // and otherwise reset to NONE.
                if (cacheItem.pinned) {
                  if (!(isWifi && activity.isFileCached(cacheItem.fileName))) {
                    activity.audioCacheService.setPinned(url, false);
                    isChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (isWifi && activity.isFileCached(cacheItem.fileName)) {
                    activity.audioCacheService.setPinned(url, true);
                  } else {
                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                  }
                  isChanged = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // A queued entry starts downloading when allowed; a playing or streaming status
                // left on any row except the service's current one becomes STOPPED.
                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLive()) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && !(isCurrentPlaylist && isCurrent)) {
                  activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                  isChanged = true;
                }
              }
              // The current row's status is copied from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused, and left alone otherwise through continue.
              if (isCurrentPlaylist && isCurrent) {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  newState = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                } else if (activity.audioService.isPaused()) {
                  newState = CacheItem.CacheState.PAUSED;
                } else {
                  continue;
                }
                activity.audioCacheService.updateStatus(url, newState);
                isChanged = true;
              }
            }
          }
        } else {
          // Without the audio service only the pin step runs; continue skips rows that did not
          // change so isChanged stays accurate.
          int count = activity.playlist.size();
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.hasCacheEntry(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.pinned) {
                  if (!(isWifi && activity.isFileCached(cacheItem.fileName))) {
                    activity.audioCacheService.setPinned(url, false);
                  } else {
                    continue;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (isWifi && activity.isFileCached(cacheItem.fileName)) {
                    activity.audioCacheService.setPinned(url, true);
                  } else {
                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                  }
                } else {
                  continue;
                }
                isChanged = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(isChanged);
    }

    @Override
    protected void onPostExecute(Object result) {
      // The list is redrawn only if the task was not cancelled and some entry changed.
      Boolean isChanged = (Boolean)result;
      if (!isCancelled() && isChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * One Toast is reused so a new message replaces the one on screen instead of queueing behind it.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void updateRefreshItem() {
    // Expands the refresh item's action view as a progress indicator; without the item the request
    // is remembered in refreshProgressWanted and the flag is cleared once it is shown.
    boolean deferred = false;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    } else {
      deferred = true;
    }
    refreshProgressWanted = deferred;
  }

  private void playTrack(int index) {
    if (playlist != null) {
      // Moves the playlist cursor even when playback cannot start; the adapter must be a
      // PlaylistAdapter for the cast below.
      playlist.setCurrentIndex(index);
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
      item = (AudioItem)playlistAdapter.getItem(index);
    }
    // Needs both a row item and the service. The service gets this playlist and the index in a
    // play command; the cached title view is dropped so the sync refreshes the title, and the
    // service is bound first if needed.
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", index);
      startService(playIntent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        syncPlayerState();
      }
    }
  }

  /**
   * OK and Cancel share one listener that tells them apart by the button constant; dismissal goes
   * to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Throws for any type other than ringtone, notification or alarm; every caller passes one of
   * those three.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int name = R.string.ringtone;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        name = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        name = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        name = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return getString(name);
  }

  /**
   * On connect: syncs the controls, starts the blink when this playlist is paused, and either
   * gives the service this playlist (when it has none or an empty one) or adopts the service's
   * equivalent instance so both share one cursor and state. Pending auto-play is then consumed.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      syncPlayerState();
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (progressBlinker != null) {
            progressBlinker.start();
          }
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; the audioService reference stays until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Selects the shared cache file first and then merges this screen's own cache file into it,
      // deleting the file.
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Radio264774_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheController = null;
    }
  };

  /**
   * Registered in onStart for the two results SetRingtoneService broadcasts; neither branch
   * changes any state.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Ignores every broadcast unless the service holds this playlist. For a state change the STATE
   * extra must be a PlaybackState name, as valueOf requires.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.STATE");
        intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
        switch (playbackState) {
          // Preparing shows the new title and the pause button, stops the blink and resets the
          // time to 0:00.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updateControls(true);
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }
          case Paused: {
            updateControls(false);
            if (progressBlinker != null) {
              progressBlinker.start();
            }
            break;
          }
          // Playing resyncs, which restarts the one-second progress loop, and keeps the time
          // visible.
          case Playing: {
            syncPlayerState();
            updateControls(true);
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          }
          // Stopped resets the progress and clears the title unless it already shows the no-track
          // text.
          case Stopped: {
            resetSeekBar();
            updateControls(false);
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
        }
        // Redraws the list after any state change so row indicators match the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text shows the no-track string; while the service is stopped any other text is
        // blanked unless the title already shows no-track.
        String titleString = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.NOW_PLAYING_TEXT");
        if (titleString == null || titleString.length() == 0) {
          titleString = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          titleString = "";
        }
        setTrackTitle(titleString);
      } else if ("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev889414.app1043743.broadcast.ERROR".equals(action)) {
        // Playback errors are shown in the title line; a missing message leaves the title alone.
        String errorMessage = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // The manager delivers playlists through its static slot; these broadcasts only announce
      // results.
      String action = intent.getAction();
      if ("com.mivorio.dev889414.app1043743.Radio264774.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean isCurrente = true;
        Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        if (audioService != null) {
          // Computed against the old playlist before it is replaced: the service adopts the new
          // one only if it holds no playlist or an equivalent one. A true value implies the
          // service is non-null.
          isCurrente = (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist));
        } else {
          isCurrente = false;
        }
        Playlist newPlaylist = Radio264774_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // Repeat is forced off while shuffle keeps its effective mode; after syncing with the
          // service and redrawing, the playlist is saved back to the file.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistState(playlist);
          refreshPlaylistAdapter();
          // Notify manager it's time to save it to local file again.
          savePlaylist();
          if (isCurrente) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          syncPlayerState();
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (progressBlinker != null) {
                progressBlinker.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev889414.app1043743.Radio264774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.mivorio.dev889414.app1043743.Radio264774.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same hand-over as a load, but no save here because the expansion was started with
        // SAVE_AFTER_EXPANDING; the spinner is hidden even when no playlist arrives.
        boolean isCurrente = true;
        Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        if (audioService != null) {
          isCurrente = (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist));
        } else {
          isCurrente = false;
        }
        Playlist newPlaylist = Radio264774_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistState(playlist);
          refreshPlaylistAdapter();
          if (isCurrente) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshProgress();
      } else if ("com.mivorio.dev889414.app1043743.Radio264774.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev889414.app1043743.Radio264774.PlaylistManager.broadcast.ERROR".equals(action)) {
        // STATUS must be a PlaylistStatus name; only an expansion error changes the UI, by hiding
        // the spinner.
        String response = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS");
        if (response != null) {
          switch (PlaylistStatus.valueOf(response)) {
            case ERROR_LOADING: {
              break;
            }
            case ERROR_EXPANDING: {
              hideRefreshProgress();
              break;
            }
            case ERROR_SAVING: {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Before the service takes a new playlist, carries over the track it is on. If the service holds
   * an equivalent but separate list, its current index is used unless that index does not point at
   * the service's current item; then the item is searched for by object and then by URI, and the
   * index is applied only if valid. A non-equivalent list returns without any hand-over.
   */
  private void syncPlaylistState(Playlist playlist) {
    int selectedIndex = -1;
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.init();
        if (servicePlaylist != playlist) {
          if (!servicePlaylist.isSameAs(playlist)) {
            return;
          }
          selectedIndex = servicePlaylist.getCurrentIndex();
          // Keep playing the same song as long as its new index can be identified in the new playlist,
          // which may be organized differently.
          if (selectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
            AudioItem selectedItem = audioService.getCurrentItem();
            if (selectedItem != null) {
              selectedIndex = playlist.indexOf(selectedItem);
              if (selectedIndex == -1) {
                selectedIndex = playlist.indexOf(selectedItem.uri);
              }
            } else {
              selectedIndex = -1;
            }
          }
          if (playlist.isValidIndex(selectedIndex)) {
            playlist.setCurrentIndex(selectedIndex);
          }
        }
        playlist.playbackState = audioService.getState();
      }
      // Start using the playlist we were given
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
    }
  }

  @Override
  protected void onPause()  {
    super.onPause();
    // Stores the scroll position and cursor each time the screen leaves the foreground.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)  {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read only while the info dialog is showing, so onPrepareDialog can
    // restore it after recreation.
    if (showingTrackInfo && trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshProgressWanted);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio264774_activity_title);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // Share is forced onto the toolbar with its icon; when hidden it is removed from the menu.
    if (shareVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists, and a spinner requested earlier is
    // shown now that the item exists.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshProgressWanted) {
        updateRefreshItem();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Shuffle items, and repeat items when there is no playlist, report unhandled so the base
    // class also processes them.
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.refresh: {
        // Stores the scroll position before re-expanding from the resource arrays.
        savePlaybackState();
        expandPlaylist();
        // Analytics values
        String eventName = getEventName();
        String labelValue = getActivityTitleForAnalytics();
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.share: {
        String message = "";
        // Without a playing track the text describes this playlist's current row. Otherwise it
        // uses the service's now-playing text (unless it is the no-track string) plus the URI of a
        // remote item, and the app name is the last fallback.
        if (audioService == null || !audioService.hasTrack()) {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            message = describeTrack(playlist.getCurrentItem());
          }
        } else {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }
          AudioItem playlistItem = audioService.getCurrentItem();
          if (playlistItem != null && playlistItem.isRemote()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += playlistItem.uri;
          }
        }
        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppNameResolver.resolve(this, accentColor));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      }
      default: {
        handled = false;
        break;
      }
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2: {
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll offset; OK or cancel clears showingTrackInfo.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog aborts the fetch and removes the dialog so the next
        // showDialog(3) builds a new one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        // Each of the five sections (artist, album, year, stream data, description) is shown only
        // when its text is non-empty, and the title falls back to track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            String titleText = getString(R.string.track_has_no_title);
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleText = trackInfoTitle;
            }
            titleView.setText(titleText);
          }
          View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistLabel != null) {
              artistLabel.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistLabel != null) {
              artistLabel.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumLabel = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumLabel != null) {
              albumLabel.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumLabel != null) {
              albumLabel.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearLabel = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearLabel != null) {
              yearLabel.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearLabel != null) {
              yearLabel.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastLabel != null) {
              shoutcastLabel.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastLabel != null) {
              shoutcastLabel.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionLabel != null) {
              descriptionLabel.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the saved scroll offset is applied after the dialog is laid out.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionLabel != null) {
              descriptionLabel.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      // Opening dialog 3 starts the fetch. A live item asks the stream for details unless its URL
      // equals lastBadHtml, in which case the dialog shows without them; a non-live item reads
      // metadata from an asset or a remote URL; no pending item posts the no-track toast.
      case 3: {
        AudioItem pendingItem = this.pendingItem;
        if (pendingItem != null) {
          if (pendingItem.source.isLive()) {
            if (isDifferentHtml(pendingItem.uri)) {
              this.pendingItem = pendingItem;
              StreamInfoListener listener = new StreamInfoListener(this, pendingItem);
              MediaRequest request = new MediaRequest(listener);
              infoTask = request;
              request.execute(new String[] { pendingItem.uri });
            } else {
              showTrackInfo(pendingItem, StreamInfo.empty());
            }
          } else {
            this.pendingItem = pendingItem;
            TrackMetadataListener metadataListener = new TrackMetadataListener(this, pendingItem);
            if (pendingItem.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
              infoTask = assetTask;
              try {
                AssetFileDescriptor fd;
                String url = pendingItem.uri;
                String folder = this.playlist.folder;
                // Assets live in the playlist folder: folder "x" and URI "a.mp3" open "x/a.mp3".
                if (folder != null && !"".equals(folder)) {
                  url = folder + "/" + url;
                }
                fd = getAssets().openFd(url);
                assetTask.execute(new AssetFileDescriptor[] { fd });
              } catch (IOException e) {
                e.printStackTrace();
                infoTask = null;
                this.pendingItem = null;
                if (handler != null) {
                  // The local variable still holds the item, so the failure message keeps its
                  // title after the field is cleared.
                  TrackInfoFailure action = new TrackInfoFailure(Radio264774.this, pendingItem);
                  handler.post(action);
                }
              }
            } else {
              RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
              infoTask = remoteTask;
              remoteTask.execute(new String[] { pendingItem.uri });
            }
          }
        } else {
          if (handler != null) {
            handler.post(new NoTrackAction(Radio264774.this));
          }
        }
        break;
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is in progress; onPause resets the flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onDestroy() {
    // Stops any running fetch and drops the item and service references so no callback acts on a
    // destroyed activity.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int tintColor) {
    // WHITE means no usable swatch colour, so the control bar keeps its background; the tint is
    // applied either way.
    if (vibrantColor != Color.WHITE) {
      toolbarSwatchColor = vibrantColor;
      LinearLayout controlBar = findViewById(R.id.music_controls);
      if (controlBar != null) {
        controlBar.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyToolbarColor(tintColor);
  }

  private void applyToolbarColor(int tintColor) {
    // A WHITE tint means "use the theme": the colour comes from the toolbar theme's text colour
    // and, if that theme attribute is missing, the current value is kept. The text colour is then
    // the theme accent relative to it.
    if (tintColor == Color.WHITE) {
      int parentResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (parentResId != 0) {
        toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, parentResId));
      }
    } else {
      toolbarColor = tintColor;
    }
    toolbarTextColor = toolbarColor;
    int parentResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (parentResId != 0) {
      toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, parentResId), toolbarColor);
    }

    ImageView playControl = findViewById(R.id.play);
    if (playControl != null) {
      // SRC_IN keeps each icon's shape but replaces its colour with the toolbar colour.
      playControl.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseControl = findViewById(R.id.pause);
    if (pauseControl != null) {
      pauseControl.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(toolbarColor);
    }
    TextView timeView = findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(toolbarColor);
    }
    ImageView stopControl = findViewById(R.id.stop);
    if (stopControl != null) {
      stopControl.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 50 comes from requestWriteSettings. If WRITE_SETTINGS is now granted and a request
    // is pending, the storage-permission step continues; otherwise the request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionCode != -1 && pendingRingtoneType != -1) {
          setRingtoneWithPermission(pendingPermissionCode, pendingRingtoneType);
        }
      } else {
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 are the sound types from setRingtoneWithPermission, and
    // pendingRingtoneType holds the playlist position. The pending request is cleared afterwards
    // in every case.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingPermissionCode = -1;
    pendingRingtoneType = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only manager-backed playlists reload on restart: an EXPANDED status re-expands from
    // resources, a SAVED one reloads the file if it is under a day old.
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus playlistStatus = Radio264774_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the ad again into the same container used in onCreate.
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Track-info state shared by the fetch listeners, both dialogs and the saved instance state.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; null when no fetch is pending.
   */
  AudioItem pendingItem;
  /**
   * Running fetch, cancelled from the progress dialog or onDestroy.
   */
  TrackInfoTask infoTask;
  /**
   * Volatile so a write from another thread is seen by the main thread, where isDifferentHtml
   * reads it.
   */
  volatile String lastBadHtml;
}
