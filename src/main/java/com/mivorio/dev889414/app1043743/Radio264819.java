/*
 * Runs a radio screen that lists a station's tracks from string-array resources, plays them
 * through a bound AudioService, and offers per-track actions such as track info, sharing and
 * setting system sounds. When the resources mark the playlist as expandable,
 * Radio264819_PlaylistManager loads or expands it and answers with local broadcasts; otherwise
 * onCreate builds it directly. PlaylistManagerReceiver stores the result in the shared playlist
 * field and hands it to the service. onStart binds the player service and registers the receivers,
 * and onStop saves, unbinds and unregisters them, so service updates reach this screen only
 * between those calls. The service receiver and several handlers first check
 * isPlayingThisPlaylist, so a service busy with another playlist leaves these controls alone.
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
 * Serves as its own click listener for the play, pause and stop buttons, and as the item-click and
 * context-menu listener that refreshTrackList passes to the PlaylistAdapter.
 */
public class Radio264819 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
  private static boolean enabled = true;
  /**
   * Shared by every instance of this screen and consulted only by isParentReachable.
   */
  private static MivorioActivity.ActivityState activityHelper =
      new MivorioActivity.ActivityState();
  /**
   * -1 means not set yet. onCreate fills it from AppNameResolver.getAppNameResId, and both share
   * paths pass it to AppNameResolver.resolve to build the fallback text.
   */
  int accentColor = -1;
  /**
   * Together with pendingPermissionCode, records which system-sound option (1 ringtone, 2
   * notification, 3 alarm) and which row index are waiting on a permission answer. -1 in either
   * means nothing is pending. They survive the trip through the settings screen or the permission
   * prompt and are reset after every outcome.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionCode = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerMode playerType = PlayerMode.STREAM;
  /**
   * Created lazily by showToast and reused afterwards; later messages only change its text and
   * show it again.
   */
  private Toast toast = null;
  /**
   * baseColor and themedColor are recomputed by applyToolbarColors, so these initial values apply
   * only until onCreate calls that method.
   */
  private int baseColor = -536870913;
  private int themedColor = -536870913;
  private int toolbarColor;
  /**
   * serviceBound turns true only in onServiceConnected, while bindRequested records that
   * bindService has been called. onStart binds only when both are false, and onStop unbinds when
   * either is true, so a bind still in flight is also released.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These four flags decide which entries onCreateItemContextMenu adds and which groups
   * onContextItemSelected acts on. The ringtone entry also requires hasPhoneService.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareActionVisible = true;
  /**
   * Visibility the blink runnable applies next; it flips on every tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted here from background task
   * callbacks run on the UI thread.
   */
  private final Handler uiHandler = new Handler();
  private int lastRotation = -1;
  /**
   * Row index from the launching intent's AutoPlayTrack extra; -1 means no auto-play. It is
   * consumed once, by whichever of onServiceConnected or refreshTrackList first has both a
   * playlist and a service.
   */
  private int autoPlayTrack = -1;
  private Playlist playlist;
  private AudioService audioService;
  /**
   * Receives the AudioService binder. The binder is cast to ServiceBinder, and its serviceRef
   * supplies the service instance the rest of the screen calls directly.
   */
  private ServiceConnection playerConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
          // The code below still checks audioService for null before using it.
          audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
          serviceBound = true;
          // Refreshes the title, time and buttons first, so the screen reflects any playback
          // already running when it binds.
          syncPlaybackUi();
          // When the service is paused on this screen's playlist, the elapsed-time label starts
          // blinking, just as a Paused state broadcast would make it do.
          if (audioService != null
              && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (Radio264819.this.seekBlinker != null) {
              Radio264819.this.seekBlinker.start();
            }
          }
          // Reconciles the two playlists. If the service has none or an empty one, it receives
          // this screen's playlist. If it holds one with the same identity, this screen adopts the
          // service's instance so the adapter shows the service's current index and state.
          // Otherwise the service keeps its other playlist untouched.
          if (playlist != null && audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p == null || p.size() == 0) {
              audioService.setPlaylist(playlist);
              // 3 is the same player-type value this screen sends as the PLAYER_TYPE extra in
              // onStart, onClick and the download-and-play action.
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(p)) {
              playlist = p;
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(p);
              }
            }
            // An explicit AutoPlayTrack index takes precedence over pendingAutoPlay. Both are
            // cleared so the auto-play happens only once.
            if (autoPlayTrack >= 0) {
              playTrack(autoPlayTrack);
              autoPlayTrack = -1;
              pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
              playTrack(0);
              pendingAutoPlay = false;
            }
          }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
          // Only the bound flag is cleared; audioService keeps pointing at the old instance, and
          // bindRequested stays as it was.
          serviceBound = false;
        }
      };
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  /**
   * Connection for AudioCacheService. On connect, it selects the shared audio_cache.dat cache and
   * then merges this screen's own cache file into it and deletes that file.
   */
  private ServiceConnection cacheConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
          Radio264819.this.audioCacheService =
              (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
          Radio264819.this.cacheBound = true;
          Radio264819.this.audioCacheService.selectCache("audio_cache.dat");
          Radio264819.this.audioCacheService.mergeAndDeleteCache("Radio264819_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
          Radio264819.this.cacheBound = false;
          // Also drops the status listener reference, so nothing keeps listening to a cache
          // service that has gone away.
          Radio264819.this.trackInfoReceiverTask = null;
        }
      };
  private boolean pendingAutoPlay;
  private boolean playlistExpandable;
  /**
   * The runnable toggles the elapsed-time label between visible and invisible each time the
   * BlinkController runs it. The Paused state starts it. Preparing, Stopped and Playing stop it
   * and force the label back to visible, so it never stays hidden after a blink.
   */
  private BlinkController seekBlinker =
      new BlinkController(
          new Runnable() {
            @Override
            public final void run() {
              if (Radio264819.this.timeCurrentView != null) {
                Radio264819.this.timeCurrentView.setVisibility(
                    Radio264819.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio264819.this.blinkVisible = !Radio264819.this.blinkVisible;
              }
            }
          });
  /**
   * Polls the service for the playback position, writes it to the seek bar (when one is cached)
   * and the time label, and reschedules itself one second later while the service reports playing.
   * Once playback stops, the chain ends on its own; syncPlaybackUi starts it again.
   */
  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public final void run() {
          if (audioService == null) {
            return;
          }
          int seekPosition;
          if (Radio264819.this.seekBar != null) {
            seekPosition = audioService.getPosition();
            // A position of -1 is shown as 0:00, while the bar still receives the raw -1.
            if (seekPosition == -1) {
              Radio264819.this.seekBar.setProgress(seekPosition);
              setTimeText("0:00");
            } else {
              Radio264819.this.seekBar.setProgress(seekPosition);
              setTimeText(setTimeTextFormat(seekPosition));
            }
            if (audioService.isPlaying()) {
              // The next tick is posted through the seek bar, or through the time label when no
              // bar is cached, so the tick runs on the UI thread.
              Radio264819.this.seekBar.postDelayed(this, 1000L);
            }
          } else {
            seekPosition = audioService.getPosition();
            if (seekPosition == -1) {
              setTimeText("0:00");
            } else {
              setTimeText(setTimeTextFormat(seekPosition));
            }
            if (audioService.isPlaying()) {
              Radio264819.this.timeCurrentView.postDelayed(this, 1000L);
            }
          }
        }
      };
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private LocalBroadcastManager localBroadcastManager;
  protected RecyclerView trackRecycler;
  /**
   * Cancelled in onStop so a running reconciliation stops checking cache entries once the screen
   * is hidden.
   */
  private CacheSyncTask cacheSyncTask;
  protected LinearLayoutManager trackLayoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshItem runs before the options menu exists. onCreateOptionsMenu replays the
   * spinner once the refresh item is available, and the value is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item. It is true only for expandable playlists.
   */
  private boolean needRefreshAction;
  private View trackInfoView;
  /**
   * The showingTrackInfo and trackInfo* fields hold the content of track info dialog 2.
   * onSaveInstanceState saves them and onCreate restores them, so the dialog can be refilled after
   * recreation. trackInfoScrollY is the description's scroll offset.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched for progress dialog 3. It is saved as a parcelable, and when
   * onCreate finds one it loads the playlist with a zero max age.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info fetch. It is cancelled when the progress dialog is cancelled or the activity
   * is destroyed, and cleared by every completion path.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a live stream's uri by isNewBadHtml; when they are equal, the stream fetch is
   * skipped and empty info is shown. It is saved and restored with the instance state.
   */
  volatile String lastBadHtml;
  /**
   * These views are looked up lazily on first use. onStop clears trackTitleView and seekBar, so
   * they are looked up again after restart.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private AudioCacheController.StatusListener trackInfoReceiverTask;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration change,
   * and reset to false in onPause.
   */
  private boolean configChanging;
  /**
   * Last text passed to setTrackTitle, kept even when no title view exists. It is saved with the
   * instance state and compared against the no_track string when playback stops.
   */
  private String statusText;

  /**
   * Builds the share text for one item: the title followed by whichever of album, artist and year
   * are non-empty, in parentheses, separated by commas. For example, title Song with only artist
   * Band set gives Song (Band). Remote items also get a space and the uri appended.
   */
  private String buildNowPlayingText(AudioItem aItem) {
    String nowPlaying = "";
    if (aItem != null) {
      String title = aItem.title;
      if (title != null && title.length() > 0) {
        String album = aItem.album;
        String artist = aItem.artist;
        String year = aItem.year;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;

        // The parentheses are added only when at least one of the three extra fields is present,
        // so a bare title stays unadorned.
        if (haveAlbum || haveArtist || haveYear) {
          String desc = title + " (";
          if (haveAlbum) {
            desc = desc + album;
            if (haveArtist) {
              desc = desc + ", " + artist;
            }
            if (haveYear) {
              desc = desc + ", " + year;
            }
          } else if (haveArtist) {
            desc = desc + artist;
            if (haveYear) {
              desc = desc + ", " + year;
            }
          } else if (haveYear) {
            desc = desc + year;
          }
          title = desc + ")";
        }

        if (aItem.isRemote()) {
          String uri = aItem.uri;
          if (title.length() > 0) {
            title = title + " ";
          }
          nowPlaying = title + uri;
        } else {
          nowPlaying = title;
        }

      } else {
        String uri = aItem.uri;
        if (uri != null && uri.length() > 0) {
          nowPlaying = aItem.uri;
        }
      }
    }
    // Every path, including a null item, formats the collected text, possibly empty, into the
    // listening_to string resource.
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Sets a system sound once storage write permission is available. The option number doubles as
   * the permission request code, so onRequestPermissionsResult can map the answer back. Option 3
   * becomes ringtone type 4, while options 1 and 2 keep their number as the type.
   */
  private void handleStoragePermission(int whichOption, int trackIndex) {
    pendingPermissionRequest = whichOption;
    pendingPermissionCode = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When the platform asks for a rationale, the user first confirms the dialog, and only then
      // is the permission requested. Declining or cancelling clears the pending option and index.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog attaches this one listener to both buttons, so the button id
                // is what tells OK from Cancel.
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code comes from the field at click time, which still holds
                    // whichOption because this call stored it.
                    ActivityCompat.requestPermissions(
                        Radio264819.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionRequest = -1;
                    pendingPermissionCode = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(
            this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            whichOption);
      }
    } else {
      // Permission already granted: act immediately. For example, option 3 for row 5 calls
      // setRingtoneForTrack(5, 4), which ringtoneTypeName labels as the alarm sound.
      switch (whichOption) {
        case 1:
          setRingtoneForTrack(trackIndex, 1);
          break;
        case 2:
          setRingtoneForTrack(trackIndex, 2);
          break;
        case 3:
          setRingtoneForTrack(trackIndex, 4);
          break;
        default:
          break;
      }
      // Nothing is waiting any more, so a later settings or permission result cannot replay this
      // request.
      pendingPermissionRequest = -1;
      pendingPermissionCode = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file. The result arrives as a
   * PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist. maxDelay
   * travels as the MAX_AGE_MILLISECS extra: onCreate passes 0 or 86,400,000 (24 hours), and
   * onRestart passes 24 hours.
   */
  private void loadPlaylist(long maxDelay) {
    Intent intent =
        new Intent(
            "com.mivorio.dev889414.app1043743.Radio264819.PlaylistManager.action.LOAD",
            null,
            this,
            Radio264819_PlaylistManager.class);
    intent.putExtra(
        "com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME",
        "Radio264819_playlist.json");
    intent.putExtra(
        "com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDelay);
    startService(intent);
  }

  /**
   * Fills the info dialog fields from the item and optional stream info, then swaps progress
   * dialog 3 for info dialog 2. The work is posted to uiHandler because callers can run on task
   * callback threads.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo info) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (uiHandler != null) {
      uiHandler.post(
          new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
              String shoutcast;
              // StreamInfo.empty() is compared by reference and counts as no information.
              if (info != null && info != StreamInfo.empty()) {
                String newline = System.getProperty("line.separator");
                // A stream title is appended after a blank line. For example, item title Station
                // with stream title Tune gives Station, an empty line, then Tune.
                if (info.getTitle().length() > 0) {
                  trackInfoTitle = item.title + newline + newline + info.getTitle();
                } else {
                  trackInfoTitle = item.title;
                }
                // A non-zero status selects the online label. The remaining lines show current and
                // unique listeners, peak, maximum and bitrate, one per line.
                int statusString =
                    info.status != 0
                        ? R.string.metadata_status_online
                        : R.string.metadata_status_offline;
                shoutcast =
                    getString(statusString)
                        + newline
                        + getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners)
                        + newline
                        + getString(R.string.metadata_peak_listeners, info.peakListeners)
                        + newline
                        + getString(R.string.metadata_max_listeners, info.maxListeners)
                        + newline
                        + getString(R.string.metadata_bitrate, info.bitrate);
              } else {
                trackInfoTitle = item.title;
                shoutcast = "";
              }

              // Artist, album and year are always blanked here, so onPrepareDialog hides those
              // rows for tracks shown through this path.
              trackInfoShoutcast = shoutcast;
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = item.description;

              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
              isNewBadHtml(item.uri);
            }
          });
    }
  }

  /**
   * Applies the shuffle mode to this screen's playlist and to whatever playlist the service holds.
   * It then persists the mode under PLAYLIST_MODE, where getPlayMode reads it back. commit writes
   * synchronously. A null or empty message, as the options menu passes, skips the toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode aMode, String aToastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = aMode;
    }
    Playlist p = audioService != null ? audioService.getPlaylist() : null;
    if (p != null) {
      p.shuffleMode = aMode;
    }

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", aMode.name());
        editor.commit();
      }
    }

    if (aToastMessage != null && aToastMessage.length() > 0) {
      showToast(aToastMessage);
    }
  }

  /**
   * Applies the repeat mode to the service and this screen's playlist and stores its name under
   * REPEAT_MODE in the shared audio preferences. The toast follows the same rule as
   * setShuffleMode.
   */
  private void setRepeatMode(Playlist.RepeatMode aMode, String aToastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(aMode);
    }
    if (playlist != null) {
      playlist.repeatMode = aMode;
    }

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", aMode.name());
        editor.commit();
      }
    }

    if (aToastMessage != null && aToastMessage.length() > 0) {
      showToast(aToastMessage);
    }
  }

  /**
   * Both buttons share yesListener, so callers must switch on the button id. Dismissing with back
   * goes to cancelListener instead.
   */
  private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener yesListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, yesListener)
        .setNegativeButton(android.R.string.cancel, yesListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when the service is playing and its
   * playlist is this screen's, so playback of another screen's playlist leaves play visible here.
   */
  private void updatePlayButtons(boolean aIsPlaying) {
    boolean playing = aIsPlaying && isPlayingThisPlaylist();
    {
      if (playButton == null) {
        playButton = findViewById(R.id.play);
      }
      if (playButton != null) {
        if (playing) {
          playButton.setVisibility(View.GONE);
        } else {
          playButton.setVisibility(View.VISIBLE);
        }
      }
    }
    {
      if (pauseButton == null) {
        pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null) {
        if (playing) {
          pauseButton.setVisibility(View.VISIBLE);
        } else {
          pauseButton.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * True for a non-null uri that differs from lastBadHtml. A null uri gives false, and while
   * lastBadHtml is null, any non-null uri gives true.
   */
  private boolean isNewBadHtml(String aHtmlText) {
    return (aHtmlText != null && !aHtmlText.equals(lastBadHtml));
  }

  private static String setTimeTextFormat(int seconds) {
    return TimeFormatter.format(seconds);
  }

  /**
   * On Android 6.0 and later, setting a system sound first needs the write-settings grant. OK
   * opens the system settings screen for this package with request code 50. onActivityResult then
   * continues with handleStoragePermission if the grant was given, or clears the pending request
   * if not.
   */
  private void requestWriteSettingsPermission(int whichOption, int trackIndex) {
    pendingPermissionRequest = whichOption;
    pendingPermissionCode = trackIndex;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                {
                  Intent permIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  permIntent.setData(Uri.parse("package:com.mivorio.dev889414.app1043743"));
                  startActivityForResult(permIntent, 50);
                  break;
                }
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
          }
        });
  }

  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String aMessage) {
    if (aMessage == null || aMessage.length() <= 0) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(aMessage);
      toast.show();
    }
  }

  /**
   * Derives the icon and text color and tints the play, pause and stop icons plus the title and
   * time labels. -1 means use the text color of the toolbar theme; if that theme attribute is
   * missing, baseColor keeps its previous value. themedColor receives the theme's accent color
   * based on baseColor but is only stored.
   */
  private void applyToolbarColors(int aToolbarColor) {
    if (aToolbarColor == -1) {
      int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        aToolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        baseColor = aToolbarColor;
      }
    } else {
      baseColor = aToolbarColor;
    }

    themedColor = baseColor;
    int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      themedColor =
          ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), baseColor);
    }

    ImageView v = findViewById(R.id.play);
    if (v != null) {
      v.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
    }

    v = findViewById(R.id.pause);
    if (v != null) {
      v.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
    }

    TextView title = findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(baseColor);
    }

    TextView time = findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(baseColor);
    }

    v = findViewById(R.id.stop);
    if (v != null) {
      v.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Validates and then delegates to SetRingtoneService. External storage must be mounted, a
   * playlist must exist, the index must be valid, the item must not be a live stream, and a plain
   * ringtone (type 1) needs a phone radio. Each failure shows its own long toast. An out-of-range
   * index leaves item null and reports that the selected item could not be read.
   */
  private void setRingtoneForTrack(final int trackIndex, final int rType) {
    String storageState = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
      Toast.makeText(
              this,
              getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(rType)),
              Toast.LENGTH_LONG)
          .show();
      return;
    }
    AudioItem item = null;
    if (playlist != null) {
      if (playlist.isValidIndex(trackIndex)) {
        item = playlist.getItem(trackIndex);
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    if (item != null) {
      if (item.source.isLive()) {
        Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(rType)),
                Toast.LENGTH_LONG)
            .show();
        return;
      }
      if (!hasPhoneService() && rType == 1) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }
      // The service receives the item, the playlist's asset folder and the type; its RINGTONE_SET
      // or ERROR broadcast goes to SetRingtoneReceiver.
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra(
          "com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_TYPE", rType);
      startService(intent);
    } else {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
  }

  private void setTimeText(String time) {
    if (timeCurrentView == null) {
      timeCurrentView = findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  /**
   * Marks the row as current, then starts the service's play action with that index. The service
   * first receives this playlist with auto-play off. Without an adapter item or a bound service,
   * only the current index changes.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent =
          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the next syncPlaybackUi look it up again and write
      // the service's now-playing text, which it skips while a view is cached.
      trackTitleView = null;
      // If the connection is not up yet, the play intent is also bound, and onServiceConnected
      // performs the UI sync later.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        syncPlaybackUi();
      }
    }
  }

  /**
   * statusText is updated even when the title view is missing, so saved state still reflects the
   * latest title.
   */
  private void setTrackTitle(String aTitle) {
    statusText = aTitle;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(aTitle);
    }
  }

  /**
   * Maps ringtone types 1, 2 and 4 to their display names. Any other value throws, so callers must
   * translate menu option 3 to type 4 first.
   */
  private String ringtoneTypeName(int rType) {
    int rc;
    switch (rType) {
      case 1:
        rc = R.string.ringtone;
        break;
      case 2:
        rc = R.string.notification_sound;
        break;
      case 4:
        rc = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + rType);
    }
    return getString(rc);
  }

  /**
   * Returns radio_event.
   */
  private static String getEventName() {
    return (("Radio").toLowerCase() + "_event");
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
   * afterwards. The descriptor built here holds no tracks; the four resource ids in the intent
   * supply them. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
   * hides it.
   */
  private void expandPlaylist() {
    final Intent intent =
        new Intent(
            "com.mivorio.dev889414.app1043743.Radio264819.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio264819_PlaylistManager.class);
    Playlist.PlaylistExpander builder =
        new Playlist.PlaylistExpander(Radio264819.this);
    builder.path = "Radio264819/radio_playlist_1043743_889414_264819";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    // Shuffle follows the current mode via getPlayMode, while repeat always starts OFF, matching
    // what the broadcast handlers apply.
    builder.shuffleMode = getPlayMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    // The manager picks the descriptor up through its static current-playlist slot.
    Radio264819_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra(
        "com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio264819_track_files);
    intent.putExtra(
        "com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio264819_track_titles);
    intent.putExtra(
        "com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio264819_track_descriptions);
    intent.putExtra(
        "com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio264819_track_types);
    intent.putExtra(
        "com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME",
        "Radio264819_playlist.json");
    intent.putExtra(
        "com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshItem();
  }

  /**
   * Creates the adapter on first call and afterwards only swaps its playlist. It then restores the
   * scroll row saved by savePlaylistState and performs any pending auto-play. Returns early when
   * the recycler does not exist yet.
   */
  private void refreshTrackList() {
    if (trackRecycler == null) {
      return;
    }
    if (trackRecycler.getAdapter() == null) {
      trackRecycler.setAdapter(
          new PlaylistAdapter(
              this, this, this, playlist, R.layout.audio_list_row_radio264819));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
    if (p != null) {
      int listIndex = p.getInt("listIndex", 0);
      if (trackLayoutManager != null) {
        trackLayoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on a different playlist. A
        // service that is playing, or paused on this playlist, is left alone, yet the request is
        // still cleared so it cannot fire later.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        pendingAutoPlay = false;
      } else if (pendingAutoPlay) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
        pendingAutoPlay = false;
      }
    }
  }

  /**
   * Settings file named after AudioActivity; it holds PLAYLIST_MODE and REPEAT_MODE for any code
   * that opens the same name.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences(
        "com.mivorio.dev889414.app1043743.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Resolves the shuffle mode from this screen's playlist, then the service, then the stored
   * PLAYLIST_MODE name, defaulting to SEQUENTIAL. valueOf throws if the stored text is not a
   * ShuffleMode constant; setShuffleMode always stores one via name().
   */
  private Playlist.ShuffleMode getPlayMode() {
    Playlist.ShuffleMode playMode = null;
    if (playMode == null) {
      if (playlist != null) {
        playMode = playlist.shuffleMode;
      } else if (audioService != null) {
        playMode = audioService.getShuffleMode();
      }
    }
    if (playMode == null) {
      playMode =
          Playlist.ShuffleMode.valueOf(
              getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return playMode;
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
   * playback state and current index, in this activity's private preferences. refreshTrackList
   * reads listIndex back to restore the scroll position.
   */
  private void savePlaylistState() {
    if (trackLayoutManager != null) {
      final int NO_POSITION = -1;
      int position = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == NO_POSITION) {
        position = 0;
      }
      SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
      if (p != null) {
        SharedPreferences.Editor editor = p.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service exists, this screen has a playlist, and the service's playlist has
   * the same identity.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null
        && playlist != null
        && playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Before Android 6.0 there is no runtime grant for writing system settings, so the check passes.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT < 23) {
      return true;
    }
    return Settings.System.canWrite(this);
  }

  /**
   * Reports a phone radio unless the phone type is NONE. A missing TelephonyManager is treated as
   * having one, so the ringtone entry stays available.
   */
  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return true;
  }

  /**
   * Expands the refresh item's action view as a progress indicator. Without a menu item yet, it
   * records the request in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void showRefreshItem() {
    boolean delay = false;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    } else {
      delay = true;
    }
    startProgressWhenReady = delay;
  }

  private void hideRefreshItem() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Brings title, time label, progress polling and play/pause buttons in line with the service. It
   * does nothing when the service is missing or playing a different playlist.
   */
  private void syncPlaybackUi() {
    if (audioService == null) {
      return;
    }
    if (!isPlayingThisPlaylist()) {
      return;
    }
    // Without a track, only the time is reset; the buttons are still updated below.
    if (audioService.hasTrack()) {
      if (trackTitleView == null) {
        // The title is written only when no title view is cached, that is, after playTrack or
        // onStop cleared it. Otherwise NOW_PLAYING_TEXT_CHANGED broadcasts keep it current.
        setTrackTitle(audioService.getNowPlayingText());
      }
      int seekPosition = audioService.getPosition();
      if (seekPosition == -1) {
        setTimeText("0:00");
      } else {
        setTimeText(TimeFormatter.format(seekPosition));
      }
      // Starts the one-second progress polling only while playing.
      if (audioService.isPlaying() && timeCurrentView != null) {
        timeCurrentView.postDelayed(progressUpdater, 1000L);
      }
    } else {
      setTimeText("0:00");
    }
    updatePlayButtons(audioService.isPlaying());
  }

  /**
   * Puts this screen's playlist into the manager's current-playlist slot and starts the SAVE
   * action, which writes it to Radio264819_playlist.json.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent(
            "com.mivorio.dev889414.app1043743.Radio264819.PlaylistManager.action.SAVE",
            null,
            this,
            Radio264819_PlaylistManager.class);
    intent.putExtra(
        "com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME",
        "Radio264819_playlist.json");
    Radio264819_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Hands a freshly loaded playlist to the audio service, keeping the current track position.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Without a service or a new playlist, nothing changes. When the service's old playlist has a
    // different identity, the method returns and the service keeps it. A new instance of the same
    // playlist takes over the current index and playback state. A service with no playlist simply
    // receives the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.init();
        if (oldPlaylist != newPlaylist) {
          if (!oldPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The old index is kept if it still points at the item the service is playing. Otherwise
          // the item is searched in the new list, first as an item and then by uri. For example,
          // if old index 2 no longer matches but the playing item sits at 5 in the new list, 5 is
          // used.
          int index = oldPlaylist.getCurrentIndex();
          if (index == -1
              || !AudioItem.areSame(
                  oldPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOf(item.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or one outside the new list leaves the new playlist's own current index
          // unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Negative indexes, which the adapter may pass for no position, are ignored.
   */
  @Override
  public final void onItemClick(int aIndex) {
    if (aIndex < 0) {
      return;
    }
    playTrack(aIndex);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Item ids carry the row index and group ids the action, which onContextItemSelected decodes. An
   * invalid index adds nothing. A row with no item gets a generic header and skips track info, but
   * still gets the sound and share entries.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null) {
      if (playlist.isValidIndex(index)) {
        AudioItem item = playlist.getItem(index);

        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneService()) {
          menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
          menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
          menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
          menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio264819_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names come straight from the activity_000_classes string-array resource.
    String[] parentsArray = getResources().getStringArray(R.array.activity_000_classes);
    return parentsArray;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the return from the write-settings screen opened by
    // requestWriteSettingsPermission. With the grant, the stored option continues into the storage
    // permission step; without it, the pending request is dropped.
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
            handleStoragePermission(pendingPermissionRequest, pendingPermissionCode);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingPermissionCode = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onBackPressed()
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /*
   * (non-Javadoc)
   *
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View button) {
    // Dispatches the on-screen controls by view id. Play, pause and stop go to the service only
    // when it is bound. Previous and next drive the service only when it is playing this playlist;
    // otherwise they just move the local current row.
    if (button == null) {
      return;
    }

    int id = button.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // Play hands this playlist to the service, then starts its current row, or row 0 when
        // there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        Intent intent =
            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(
            "com.mivorio.dev889414.app1043743.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
      return;

    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(
            new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      return;

    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(
            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      return;

    } else if (id == R.id.prev) {
      if (isPlayingThisPlaylist()) {
        startService(
            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      } else if (playlist != null) {
        // Not playing this playlist: only the highlighted row moves, so every row is redrawn.
        playlist.previous();
        RecyclerView.Adapter adapter = trackRecycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }

    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        startService(
            new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      } else if (playlist != null) {
        playlist.next(Playlist.AddMode.MANUAL);
        RecyclerView.Adapter adapter = trackRecycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }

    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the resolved mode and shows a
      // toast for the new state.
      Playlist.ShuffleMode shuffleMode =
          getPlayMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(
            Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(
            Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }

    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist,
      // the cycle starts from OFF, so the next mode is ONE_TRACK.
      Playlist.RepeatMode repeatMode =
          playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          setRepeatMode(
              Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(
              Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(
              Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The menu item id is the row index, and -1 means no row, which goes to the superclass. Known
    // groups that cannot act fall through to the final return true, so the event is still
    // consumed.
    int index = item.getItemId();

    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    AudioItem track;
    boolean refreshNeeded = false;
    Intent intent = null;
    Intent serviceIntent;
    switch (item.getGroupId()) {
      case 1:
        // System sounds need the write-settings grant first (Android 6.0 and later), then storage
        // permission. The option number (1, 2 or 3) is stored so the answer can resume it.
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            handleStoragePermission(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
          return true;
        }
        break;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            handleStoragePermission(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
          return true;
        }
        break;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            handleStoragePermission(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
          return true;
        }
        break;
      case 4:
        if (shareAllowed) {
          if (playlist != null) {
            track = playlist.getItem(index);
            if (track != null) {
              // Shares the row's now-playing text as plain text, with the app name as the fallback
              // when that text is empty.
              String nowPlayingText = buildNowPlayingText(track);

              if (nowPlayingText.length() == 0) {
                nowPlayingText =
                    getString(R.string.listening_to, AppNameResolver.resolve(this, accentColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;

      case 14:
      case 15:
        // Groups 14 and 15 both play the selected row.
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        return true;

      case 6:
        if (playlist != null) {
          track = playlist.getItem(index);
          if (track != null) {
            // Track info: the item is stored and progress dialog 3 is shown; onPrepareDialog
            // starts the actual fetch.
            track.source.isLive();
            pendingTrackItem = track;
            showDialog(3);
          }
        }
        return true;

      case 16:
        if (audioService != null && playlist != null) {
          // Pause (16) and stop (17) act only when the row is the service's current track of this
          // playlist.
          if (playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            serviceIntent =
                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            this.startService(serviceIntent);
            return true;
          }
        }
        break;

      case 17:
        if (audioService != null && playlist != null) {
          if (playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            serviceIntent =
                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            this.startService(serviceIntent);
            return true;
          }
        }
        break;

      case 18:
        // Reset progress: the current track also has the service position reset. In either case,
        // when the cache service is bound, the stored progress for the uri becomes 0 and the rows
        // are redrawn.
        if (audioService != null && playlist != null) {
          if (playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getUri(index), 0);
            }
            refreshNeeded = true;
          } else if (audioCacheService != null) {
            audioCacheService.updateProgress(playlist.getUri(index), 0);
            refreshNeeded = true;
          }
          if (refreshNeeded) {
            RecyclerView.Adapter adapter = trackRecycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;

      case 12:
        if (playlist != null) {
          track = playlist.getItem(index);

          if (track != null) {
            // Download is offered only for downloadable, non-live items. It uses the bound cache
            // service directly, or otherwise starts AudioCacheService with a DOWNLOAD intent and
            // auto-play off.
            if (track.isDownloadable()) {
              if (!track.source.isLive()) {
                if (audioCacheService != null) {
                  audioCacheService.download(track.uri);
                  return true;
                }
                intent =
                    new Intent(
                        "com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", track.uri);
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
              }
            }
          }
        }
        break;
      case 11:
        if (playlist != null) {
          track = playlist.getItem(index);
          if (track != null) {
            if (track.isDownloadable()) {
              if (!track.source.isLive()) {
                // Download then play: a PLAY intent for this row is wrapped in a PendingIntent and
                // handed to the cache service, which can fire it once the download completes. Each
                // PendingIntent gets its own request code from IdGenerator.next.
                int cookie = IdGenerator.next();
                String description = track.title;
                intent =
                    new Intent(
                        "com.mivorio.dev889414.app1043743.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
                if (playlist != null) {
                  intent.putExtra(
                      "com.mivorio.dev889414.app1043743.extra.PLAYLIST_ID", playlist.id);
                }
                intent.putExtra(
                    "com.mivorio.dev889414.app1043743.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio264819_PlaylistManager.getActionPrefix());
                if (description != null && description.isEmpty() == false) {
                  intent.putExtra("com.mivorio.dev889414.app1043743.extra.TITLE", description);
                }
                // The nested PendingIntent reloads this screen's saved playlist through the
                // manager, so the player can rebuild it when it plays after the download.
                serviceIntent =
                    Radio264819_PlaylistManager.createLoadIntent(
                        this, "Radio264819_playlist.json");
                intent.putExtra(
                    "com.mivorio.dev889414.app1043743.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(
                        this, IdGenerator.next(), serviceIntent, 0));

                PendingIntent autoplayIntent =
                    PendingIntent.getService(this, cookie, intent, 0);
                // A null PendingIntent means playback cannot be scheduled, so an error toast
                // replaces the download.
                if (autoplayIntent != null) {
                  if (audioCacheService != null) {
                    audioCacheService.startDownload(
                        track.uri, false, true, autoplayIntent);
                  } else {
                    intent =
                        new Intent(
                            "com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", track.uri);
                    intent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", true);
                    intent.putExtra(
                        "com.mivorio.dev889414.app1043743.extra.AUTOPLAY_INTENT", autoplayIntent);
                    this.startService(intent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                  return true;
                }
                Toast.makeText(
                        this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                    .show();
                return true;
              }
            }
          }
        }
        break;

      case 19:
        if (playlist != null) {
          track = playlist.getItem(index);
          if (track != null) {
            // Deletes the cached file, through the bound service when possible and otherwise with
            // a DELETE intent.
            if (audioCacheService != null) {
              audioCacheService.deleteCache(track.uri);
              return true;
            }
            intent =
                new Intent(
                    "com.mivorio.dev889414.app1043743.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", track.uri);
            this.startService(intent);
            return true;
          }
        }
        break;

      case 13:
        // Cancelling a download works only while the cache service is bound.
        if (playlist != null && audioCacheService != null) {
          track = playlist.getItem(index);
          if (track != null) {
            audioCacheService.cancelDownload(track.uri);
            return true;
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Order matters. The controls stub is inflated before the buttons are looked up, the recycler
    // and layout manager exist before refreshTrackList uses them, and saved state is restored
    // before the playlist decision reads showingTrackInfo.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio264819_activity_title);

    ViewStub v = findViewById(R.id.music_controls);
    if (v != null) {
      v.setLayoutResource(R.layout.radio_controls);
      // With NO_ID, the inflated controls keep the id given in their own layout. If inflation
      // yields nothing, the stub is hidden.
      v.setInflatedId(View.NO_ID);
      if (v.inflate() == null) {
        v.setVisibility(View.GONE);
      }
    }

    {
      if (playButton == null) {
        playButton = findViewById(R.id.play);
      }
      if (playButton != null) {
        playButton.setOnClickListener(this);
      }
    }

    {
      if (pauseButton == null) {
        pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null) {
        pauseButton.setOnClickListener(this);
      }
    }

    {
      if (stopButton == null) {
        stopButton = findViewById(R.id.stop);
      }
      if (stopButton != null) {
        stopButton.setOnClickListener(this);
      }
    }

    // The layout must contain R.id.recycler; later code uses trackRecycler without null checks.
    trackRecycler = findViewById(R.id.recycler);
    trackRecycler.setHasFixedSize(true);
    trackLayoutManager = new LinearLayoutManager(this);
    trackRecycler.setLayoutManager(trackLayoutManager);

    if (accentColor == -1) {
      accentColor = AppNameResolver.getAppNameResId(this);
    }

    boolean haveGettingInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // LastBad7Html is the key onSaveInstanceState writes, so the two must stay identical.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      haveGettingInfo = pendingTrackItem != null;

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
      startProgressWhenReady =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack defaults to -1, which means no auto-play.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;

    // When no load is running, an expandable playlist is requested from the manager and arrives by
    // broadcast, while a fixed playlist is built here from the four resource arrays and shown at
    // once.
    if (!Radio264819_PlaylistManager.isLoading(this)) {
      playlistExpandable =
          Playlist.isExpandable(
              this,
              R.array.Radio264819_track_types,
              R.array.Radio264819_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        long maxDelay = 0;
        // Restoring a visible or pending info dialog passes 0 as the max age; any other start
        // passes 86,400,000 ms, which is one day.
        if (!showingTrackInfo && !haveGettingInfo) {
          maxDelay = 86400000L;
        }
        loadPlaylist(maxDelay);

      } else {
        Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(Radio264819.this);
        builder.path = "Radio264819/radio_playlist_1043743_889414_264819";

        builder = builder.addTracks(
            this,
            R.array.Radio264819_track_files,
            R.array.Radio264819_track_titles,
            R.array.Radio264819_track_descriptions,
            R.array.Radio264819_track_types);

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();

        refreshTrackList();
      }

    } else {
      // A load is already running and its broadcast will deliver the playlist. A fresh start
      // recomputes expandability, while a restore keeps the saved flags. The spinner resumes if
      // the manager is expanding.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(
                this,
                R.array.Radio264819_track_types,
                R.array.Radio264819_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Radio264819_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }
    // Makes the hardware volume keys adjust music volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    applyToolbarColors(-1);
  }

  /**
   * Dialog 2 is the track info dialog. Its inflated view is kept in trackInfoView for
   * onPrepareDialog, and both OK and cancel clear showingTrackInfo. Dialog 3 is the progress
   * dialog shown while track info is fetched.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, 
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                  }
                })
            .setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                })
            .create();

      case 3:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Cancelling while a fetch runs cancels it and removes the dialog, so the next
                // showDialog(3) builds a new one.
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackItem = null;
                  removeDialog(id);
                }
              }
            });
        return dialog;
    }
    return super.onCreateDialog(id);
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
    if (shareActionVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists. A spinner request made before the
    // menu existed is replayed here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onDestroy()
   */
  @Override
  protected void onDestroy() {
    // Cancels any info fetch and drops the service reference, so callbacks arriving after
    // destruction find nothing to update.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handles the options menu. Each unhandled id goes to the superclass. The repeat items count
    // as handled only with a playlist, and the shuffle items always continue to the superclass
    // after applying the mode.
    boolean handled = false;
    int id = item.getItemId();

    if (id == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    } else if (id == R.id.refresh) {
      // Saves the scroll row before expanding, so refreshTrackList can restore it when the
      // expanded playlist arrives.
      savePlaylistState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;

    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(
            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    } else if (id == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (id == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (id == R.id.share) {
      String nowPlayingText = "";
      // Share text source: when the service has no track, the local current item; otherwise the
      // service's now-playing text, skipping the no_track placeholder, followed by the uri for
      // remote items. The app-name text is the last fallback.
      if (audioService == null || !audioService.hasTrack()) {
        if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem mediaInfo = playlist.getCurrentItem();
          nowPlayingText = buildNowPlayingText(mediaInfo);
        }
      } else {
        String title = audioService.getNowPlayingText();
        if (title != null
            && title.length() > 0
            && !title.equals(getString(R.string.no_track))) {
          nowPlayingText = getString(R.string.listening_to, title);
        }
        AudioItem mediaInfo = audioService.getCurrentItem();
        if (mediaInfo != null && mediaInfo.isRemote()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText = nowPlayingText + " ";
          }
          nowPlayingText = nowPlayingText + mediaInfo.uri;
        }
      }

      if (nowPlayingText.length() == 0) {
        nowPlayingText = getString(R.string.listening_to, AppNameResolver.resolve(this, accentColor));
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
      startActivity(intent);
      handled = true;

    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onPause()
   */
  @Override
  protected void onPause() {
    super.onPause();
    // Saves the scroll row and current track each time the screen leaves the foreground.
    savePlaylistState();
    configChanging = false;
  }

  /**
   * Fills dialog 2 from the stored fields, or for dialog 3 starts the info fetch for
   * pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Each of artist, album, year, stream details and description has a heading, a divider and
        // a text view. All three are shown when the value is non-empty and hidden otherwise, so
        // empty sections collapse.
        if (showingTrackInfo && trackInfoView != null) {
          View v;
          {
            TextView tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
              if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                tv.setText(trackInfoTitle);
              } else {
                tv.setText(getString(R.string.track_has_no_title));
              }
            }
          }

          {
            View h = trackInfoView.findViewById(R.id.artist_heading);
            v = trackInfoView.findViewById(R.id.artist_line);
            TextView tv = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (h != null) {
                h.setVisibility(View.VISIBLE);
              }
              if (v != null) {
                v.setVisibility(View.VISIBLE);
              }
              if (tv != null) {
                tv.setText(trackInfoArtist);
                tv.setVisibility(View.VISIBLE);
              }
            } else {
              if (h != null) {
                h.setVisibility(View.GONE);
              }
              if (v != null) {
                v.setVisibility(View.GONE);
              }
              if (tv != null) {
                tv.setVisibility(View.GONE);
              }
            }
          }

          {
            View h = trackInfoView.findViewById(R.id.album_heading);
            v = trackInfoView.findViewById(R.id.album_line);
            TextView tv = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (h != null) {
                h.setVisibility(View.VISIBLE);
              }
              if (v != null) {
                v.setVisibility(View.VISIBLE);
              }
              if (tv != null) {
                tv.setText(trackInfoAlbum);
                tv.setVisibility(View.VISIBLE);
              }
            } else {
              if (h != null) {
                h.setVisibility(View.GONE);
              }
              if (v != null) {
                v.setVisibility(View.GONE);
              }
              if (tv != null) {
                tv.setVisibility(View.GONE);
              }
            }
          }

          {
            View h = trackInfoView.findViewById(R.id.year_heading);
            v = trackInfoView.findViewById(R.id.year_line);
            TextView tv = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (h != null) {
                h.setVisibility(View.VISIBLE);
              }
              if (v != null) {
                v.setVisibility(View.VISIBLE);
              }
              if (tv != null) {
                tv.setText(trackInfoYear);
                tv.setVisibility(View.VISIBLE);
              }
            } else {
              if (h != null) {
                h.setVisibility(View.GONE);
              }
              if (v != null) {
                v.setVisibility(View.GONE);
              }
              if (tv != null) {
                tv.setVisibility(View.GONE);
              }
            }
          }

          {
            View h = trackInfoView.findViewById(R.id.shoutcast_heading);
            v = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView tv = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (h != null) {
                h.setVisibility(View.VISIBLE);
              }
              if (v != null) {
                v.setVisibility(View.VISIBLE);
              }
              if (tv != null) {
                tv.setText(trackInfoShoutcast);
                tv.setVisibility(View.VISIBLE);
              }
            } else {
              if (h != null) {
                h.setVisibility(View.GONE);
              }
              if (v != null) {
                v.setVisibility(View.GONE);
              }
              if (tv != null) {
                tv.setVisibility(View.GONE);
              }
            }
          }

          {
            View h = trackInfoView.findViewById(R.id.description_heading);
            v = trackInfoView.findViewById(R.id.description_line);
            TextView tv = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (h != null) {
                h.setVisibility(View.VISIBLE);
              }
              if (v != null) {
                v.setVisibility(View.VISIBLE);
              }
              if (tv != null) {
                tv.setText(trackInfoDescription);
                tv.setVisibility(View.VISIBLE);

                final ScrollView scrollView =
                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // The scroll is posted because the new text has not been laid out yet; scrolling
                  // now could use stale dimensions.
                  scrollView.post(
                      new Runnable() {
                        @Override
                        public void run() {
                          scrollView.scrollTo(0, trackInfoScrollY);
                        }
                      });
                }

              }
            } else {
              if (h != null) {
                h.setVisibility(View.GONE);
              }
              if (v != null) {
                v.setVisibility(View.GONE);
              }
              if (tv != null) {
                tv.setVisibility(View.GONE);
              }
            }
          }
        }
        break;

      case 3:
        if (pendingTrackItem != null) {
          final AudioItem item = pendingTrackItem;
          // Live streams are queried through MediaRequest only when the uri differs from
          // lastBadHtml; a matching uri shows empty info at once. Non-live assets use
          // AssetInfoTask, and other items use RemoteInfoTask.
          if (item.source.isLive()) {
            if (isNewBadHtml(item.uri)) {
              pendingTrackItem = item;
              final TrackInfoTask.Listener browseReceiver =
                  new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(final StreamInfo result) {
                      runOnUiThread(
                          new Runnable() {
                            @Override
                            public final void run() {
                              pendingTrackItem = null;
                              trackInfoTask = null;
                              removeDialog(3);
                              StreamInfo info = null;
                              // A null result fails the instanceof test and is passed on as null,
                              // so the dialog shows only the item's own title and description.
                              if (result instanceof StreamInfo) {
                                info = (StreamInfo) result;
                              }
                              showTrackInfo(item, info);
                            }
                          });
                    }

                    @Override
                    public final void onError(final String reason, int code) {
                      // Errors clear the fetch state, close the progress dialog and post a toast
                      // with the reason to the UI thread.
                      trackInfoTask = null;
                      pendingTrackItem = null;
                      removeDialog(3);
                      uiHandler.post(
                          new Runnable() {
                            @Override
                            public final void run() {
                              Toast.makeText(
                                      Radio264819.this,
                                      getString(R.string.unable_to_get_stream_info, reason),
                                      Toast.LENGTH_LONG)
                                  .show();
                            }
                          });
                    }
                  };
              final MediaRequest task = new MediaRequest(browseReceiver);
              trackInfoTask = task;
              task.execute(item.uri);
            } else {
              showTrackInfo(item, StreamInfo.empty());
            }
          } else {
            pendingTrackItem = item;
            final TrackInfoTask.Listener browseReceiver =
                new TrackInfoTask.Listener() {
                  @Override
                  public final void onTrackInfo(final StreamInfo result) {
                    runOnUiThread(
                        new Runnable() {
                          @Override
                          public final void run() {
                            pendingTrackItem = null;
                            trackInfoTask = null;
                            removeDialog(3);
                            StreamInfo info = null;
                            if (result instanceof StreamInfo) {
                              info = (StreamInfo) result;
                            }
                            showTrackInfo(item, info);
                          }
                        });
                  }

                  @Override
                  public final void onError(final String reason, int code) {
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    removeDialog(3);
                    uiHandler.post(
                        new Runnable() {
                          @Override
                          public final void run() {
                            Toast.makeText(
                                    Radio264819.this,
                                    getString(R.string.unable_to_get_track_info, reason),
                                    Toast.LENGTH_LONG)
                                .show();
                          }
                        });
                  }
                };
            if (item.isAsset()) {
              final AssetInfoTask task = new AssetInfoTask(browseReceiver);
              trackInfoTask = task;
              try {
                String fileUrl = item.uri;
                // Assets live under the playlist folder when one is set. For example, folder
                // Radio264819 and uri a.mp3 open Radio264819/a.mp3.
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                  fileUrl = playlist.folder + "/" + fileUrl;
                }
                task.execute(getAssets().openFd(fileUrl));
              } catch (IOException ex) {
                // When the asset cannot be opened, the fetch state is cleared and a toast names
                // the uri.
                ex.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (uiHandler != null) {
                  uiHandler.post(
                      new Runnable() {
                        @Override
                        public final void run() {
                          Toast.makeText(
                                  Radio264819.this,
                                  getString(R.string.unable_to_open_track, item.uri),
                                  Toast.LENGTH_LONG)
                              .show();
                        }
                      });
                }
              }
            } else {
              final RemoteInfoTask task = new RemoteInfoTask(browseReceiver);
              trackInfoTask = task;
              task.execute(item.uri);
            }
          }
        } else {
          // Without a stored item, there is nothing to look up, and the user gets a toast instead.
          if (uiHandler != null) {
            uiHandler.post(
                new Runnable() {
                  @Override
                  public final void run() {
                    Toast.makeText(
                            Radio264819.this,
                            R.string.unable_to_get_track_info_for_unidentified_track,
                            Toast.LENGTH_LONG)
                        .show();
                  }
                });
          }
        }
        break;

      default:
        break;
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean b = super.onPrepareOptionsMenu(menu);
    return b;
  }

  /*
   * (non-Javadoc)
   *
   * @see android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantedResults) {
    // The request code is the menu option stored by handleStoragePermission: codes 1 and 2 keep
    // their value as the ringtone type, and 3 maps to alarm type 4. An empty result array, as from
    // an interrupted request, does nothing. The pending fields are cleared in every case.
    switch (requestCode) {
      case 1:
        if (grantedResults.length > 0
            && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForTrack(pendingPermissionCode, 1);
        }
        break;
      case 2:
        if (grantedResults.length > 0
            && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForTrack(pendingPermissionCode, 2);
        }
        break;
      case 3:
        if (grantedResults.length > 0
            && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForTrack(pendingPermissionCode, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionCode = -1;
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onRestart()
   */
  @Override
  protected void onRestart() {
    // Coming back from the stopped state, an expandable playlist is refreshed from the manager's
    // recorded status: EXPANDED expands again, SAVED reloads from file with a one-day max age, and
    // any other status does nothing.
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status = Radio264819_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onResume()
   */
  @Override
  protected void onResume() {
    super.onResume();
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onRetainCustomNonConfigurationInstance()
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // The description scroll offset is read from the live view at save time, because the field is
    // otherwise updated only when the dialog is filled.
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onStart()
   */
  @Override
  protected void onStart() {
    // Binds the player with a START intent and registers the service, ringtone and playlist
    // receivers on the local broadcast manager. Null checks on each receiver prevent a second
    // registration. The final sync covers a service that was already connected.
    super.onStart();

    playerType = PodcastPreferences.getPlayerMode(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent =
          new Intent(
              "com.mivorio.dev889414.app1043743.audio.action.START",
              null,
              this,
              AudioService.class);
      intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter audioServiceFilter =
          new IntentFilter("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction(
          "com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter =
          new IntentFilter("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter playlistFilter =
          new IntentFilter(
              "com.mivorio.dev889414.app1043743.Radio264819.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction(
          "com.mivorio.dev889414.app1043743.Radio264819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction(
          "com.mivorio.dev889414.app1043743.Radio264819.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction(
          "com.mivorio.dev889414.app1043743.Radio264819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction(
          "com.mivorio.dev889414.app1043743.Radio264819.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
      }
    }

    syncPlaybackUi();
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onStop()
   */
  @Override
  protected void onStop() {
    // Saves an expandable playlist unless a save is already running. It then cancels the cache
    // task, unbinds the player, unregisters all three receivers and drops cached views so they are
    // found again after restart.
    super.onStop();

    if (playlistExpandable) {
      if (!Radio264819_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || bindRequested) {
      unbindService(playerConnection);

      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    hideRefreshItem();
  }

  /**
   * A color of -1 leaves the controls background alone; the icon color is applied either way, and
   * -1 there makes applyToolbarColors use the theme's text color.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;

      LinearLayout b = findViewById(R.id.music_controls);
      if (b != null) {
        b.setBackgroundColor(this.toolbarColor);
      }
    }

    applyToolbarColors(iconColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Background reconciliation of cache entries with files on disk and with playback.
   * audioCacheHolder must be set before execute. The loop stops early once the task is cancelled,
   * and the Boolean result reports whether any entry changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio264819 audioCacheHolder;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean result = false;
      if (audioCacheHolder.playlist != null
          && audioCacheHolder.audioCacheService != null) {
        CacheItem.CacheState status;
        CacheItem cachedItem;
        boolean changed = false;
        boolean cachingEnabled = NetworkUtils.isCacheAllowed();
        boolean downloadsEnabled = NetworkUtils.isDownloadAllowed();
        if (audioCacheHolder.audioService != null) {
          AudioItem mediaInfo;
          boolean nowPlaying =
              audioCacheHolder.playlist.isSameAs(
                  audioCacheHolder.audioService.getPlaylist());
          if (nowPlaying) {
            mediaInfo = audioCacheHolder.audioService.getCurrentItem();
          } else {
            // An empty item as the comparison target makes isCurrent false for every row when the
            // service plays another playlist.
            mediaInfo = AudioItem.empty();
          }
          int n = audioCacheHolder.playlist.size();
          for (int i = 0; i < n && !isCancelled(); i++) {
            AudioItem track = audioCacheHolder.playlist.getItem(i);

            if (track != null) {
              String uri = track.uri;
              boolean isCurrent = track.isSameAs(mediaInfo);
              if (audioCacheHolder.audioCacheService.hasCacheEntry(uri)) {
                cachedItem = audioCacheHolder.audioCacheService.getCacheItem(uri);
                // A pinned entry whose file is missing, or any pinned entry while caching is
                // disallowed, loses its pin.
                if (cachedItem.pinned) {
                  boolean isCached = false;
                  if (cachingEnabled) {
                    if (audioCacheHolder.audioCacheService != null) {
                      if (cachedItem.fileName != null) {
                        if (cachedItem.fileName.length() > 0) {
                          File file =
                              new File(
                                  audioCacheHolder.audioCacheService.getCachePath(
                                      cachedItem.fileName));
                          if (file.exists()) {
                            isCached = true;
                          }
                        }
                      }
                    }
                  }
                  if (!isCached) {
                    audioCacheHolder.audioCacheService.setPinned(uri, false);
                    changed = true;
                  }
                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean isCached = false;
                  if (cachingEnabled) {
                    if (audioCacheHolder.audioCacheService != null) {
                      if (cachedItem.fileName != null) {
                        if (cachedItem.fileName.length() > 0) {
                          File file =
                              new File(
                                  audioCacheHolder.audioCacheService.getCachePath(
                                      cachedItem.fileName));
                          if (file.exists()) {
                            isCached = true;
                          }
                        }
                      }
                    }
                  }
                  if (isCached) {
                    audioCacheHolder.audioCacheService.setPinned(uri, true);
                  } else {
                    audioCacheHolder.audioCacheService.updateStatus(
                        uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                status = cachedItem.state;
                // Queued entries are downloaded only when downloads are allowed and the track is
                // downloadable and not live. Entries marked PLAYING or STREAMING that are not the
                // service's current track are set to STOPPED.
                if (downloadsEnabled
                    && status == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.source.isLive()) {
                    audioCacheHolder.audioCacheService.download(track.uri);
                  }
                } else if (status == CacheItem.CacheState.PLAYING
                    || status == CacheItem.CacheState.STREAMING) {
                  if (!nowPlaying || !isCurrent) {
                    audioCacheHolder.audioCacheService.updateStatus(
                        uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current track's entry takes the service's live state, STREAMING or PLAYING
              // while playing and PAUSED while paused.
              if (nowPlaying && isCurrent) {
                if (audioCacheHolder.audioService.isPlaying()) {
                  if (audioCacheHolder.audioService.isStreaming()) {
                    audioCacheHolder
                        .audioCacheService
                        .updateStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    audioCacheHolder
                        .audioCacheService
                        .updateStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (audioCacheHolder.audioService.isPaused()) {
                  audioCacheHolder
                      .audioCacheService
                      .updateStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the pin and file checks run; playback states are left alone.
          int n = audioCacheHolder.playlist.size();
          for (int i = 0; i < n && !isCancelled(); i++) {
            AudioItem track = audioCacheHolder.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (audioCacheHolder.audioCacheService.hasCacheEntry(uri)) {
                cachedItem = audioCacheHolder.audioCacheService.getCacheItem(uri);
                if (cachedItem.pinned) {
                  boolean isCached = false;
                  if (cachingEnabled) {
                    if (audioCacheHolder.audioCacheService != null) {
                      if (cachedItem.fileName != null) {
                        if (cachedItem.fileName.length() > 0) {
                          File file =
                              new File(
                                  audioCacheHolder.audioCacheService.getCachePath(
                                      cachedItem.fileName));
                          if (file.exists()) {
                            isCached = true;
                          }
                        }
                      }
                    }
                  }
                  if (!isCached) {
                    audioCacheHolder.audioCacheService.setPinned(uri, false);
                    changed = true;
                  }
                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean isCached = false;
                  if (cachingEnabled) {
                    if (audioCacheHolder.audioCacheService != null) {
                      if (cachedItem.fileName != null) {
                        if (cachedItem.fileName.length() > 0) {
                          File file =
                              new File(
                                  audioCacheHolder.audioCacheService.getCachePath(
                                      cachedItem.fileName));
                          if (file.exists()) {
                            isCached = true;
                          }
                        }
                      }
                    }
                  }
                  if (isCached) {
                    audioCacheHolder.audioCacheService.setPinned(uri, true);
                  } else {
                    audioCacheHolder.audioCacheService.updateStatus(
                        uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
        result = changed;
      }
      return new Boolean(result);
    }

    @Override
    protected final void onCancelled() {}

    /**
     * Redraws every row only when the task finished uncancelled and something changed.
     */
    @Override
    protected final void onPostExecute(Object aResult) {
      Boolean changed = (Boolean) aResult;
      if (!isCancelled() && changed) {
        if (audioCacheHolder.trackRecycler != null) {
          RecyclerView.Adapter adapter = audioCacheHolder.trackRecycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Ignores every broadcast while the service plays a different playlist, so this screen never
   * shows another playlist's progress.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.STATE");

        intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 0);

        // The STATE extra must hold the name of a PlaybackState constant.
        AudioService.PlaybackState playerState =
            AudioService.PlaybackState.valueOf(state);

        switch (playerState) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            if (seekBlinker != null) {
              if (timeCurrentView != null) {
                seekBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;

          // Stopped resets bar and time, shows play, and ends the blinking. The title is blanked
          // unless it is already the no_track text.
          case Stopped:
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayButtons(false);
            if (seekBlinker != null) {
              if (timeCurrentView != null) {
                seekBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;

          // Playing resyncs the UI, which also restarts progress polling, and ends any blinking
          // from a previous pause.
          case Playing:
            syncPlaybackUi();
            updatePlayButtons(true);
            if (seekBlinker != null) {
              if (timeCurrentView != null) {
                seekBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }
            break;

          case Paused:
            updatePlayButtons(false);
            if (seekBlinker != null) {
              seekBlinker.start();
            }
            break;
          default:
            break;
        }

        // Every state change redraws the rows so the adapter can show the new state.
        RecyclerView.Adapter adapter = trackRecycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;

      } else if ("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing SEEK_POSITION extra reads as 0, so the time label shows the formatted value
          // of 0.
          int seekPosition =
              intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(setTimeTextFormat(seekPosition));
        } else {
          int seekPosition =
              intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
          setTimeText(setTimeTextFormat(seekPosition));
        }
        return;

      } else if ("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(action)) {
        // Empty text becomes the no_track string. When the service is stopped and the title is not
        // already no_track, the title is blanked instead, matching the Stopped handling.
        String nowPlayingText =
            intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null) {
          AudioService.PlaybackState state = audioService.getState();
          if (state == AudioService.PlaybackState.Stopped && statusText != null) {
            if (!statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
        return;

      } else if ("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED".equals(action)) {
        return;

      } else if ("com.mivorio.dev889414.app1043743.broadcast.ERROR".equals(action)) {
        String errorMessage =
            intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
        return;
      }
      return;
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // samePlaylist is computed before the field is replaced, so it compares the service against
      // the previous playlist. getPlayMode likewise still reads the old playlist's shuffle mode,
      // which carries it over to the loaded one.
      if ("com.mivorio.dev889414.app1043743.Radio264819.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        boolean samePlaylist = false;
        if (audioService != null
            && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist))) {
          samePlaylist = true;
        }

        Playlist.RepeatMode repeatMode =
            Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlayMode();

        Playlist p = Radio264819_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The loaded playlist goes to the service, the list redraws and the playlist is saved.
          // The service receives it again if it had none or the same one, and a paused service
          // restarts the blink.
          syncServicePlaylist(playlist);

          refreshTrackList();
          savePlaylist();

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          syncPlaybackUi();
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (seekBlinker != null) {
                seekBlinker.start();
              }
            }
          }
        }

      } else if ("com.mivorio.dev889414.app1043743.Radio264819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No saved playlist could be loaded, so it is rebuilt from resources instead.
        expandPlaylist();
        return;

      } else if ("com.mivorio.dev889414.app1043743.Radio264819.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same adoption as PLAYLIST_LOADED, minus the save, which the EXPAND intent already
        // requests through SAVE_AFTER_EXPANDING. The spinner is hidden even when no playlist came
        // back.
        boolean samePlaylist = false;
        if (audioService != null
            && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist))) {
          samePlaylist = true;
        }
        Playlist.RepeatMode repeatMode =
            Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode =
            getPlayMode();

        Playlist p = Radio264819_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshTrackList();

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshItem();

      } else if ("com.mivorio.dev889414.app1043743.Radio264819.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        return;

      } else if ("com.mivorio.dev889414.app1043743.Radio264819.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        // Only an expansion error changes the screen, by stopping the spinner; save and load
        // errors are ignored.
        String statusString =
            intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              return;
            case ERROR_EXPANDING:
              hideRefreshItem();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
}
