/*
 * Runs a screen that lists the tracks of one radio playlist in a RecyclerView and drives playback
 * through a bound AudioService, using play, pause and stop buttons in a control bar inflated into
 * a stub. The playlist comes from one of two places. If the string-array resources do not mark it
 * expandable, it is built directly from them. Otherwise the Radio264776_PlaylistManager service
 * loads, expands and saves it, and PlaylistManagerReceiver handles that manager's PLAYLIST_*
 * broadcasts. AudioServiceReceiver turns the player's state, position and now-playing broadcasts
 * into title, time and button updates, but only while the service is playing this screen's
 * playlist. onStart binds the service and registers the receivers, onStop unbinds and unregisters
 * them, and every handler shares the playlist and audioService fields. The row context menu offers
 * track info, sharing and cache actions, and a permission chain guards the ringtone, notification
 * and alarm sound entries.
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control buttons and as the row-click and row-context-menu
 * listener that PlaylistAdapter calls, so every user action on this screen arrives through methods
 * of this class.
 */
public class Radio264776 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Background color of the control bar, taken from the toolbar palette swatch once the base
     * activity reports it.
     */
    private int toolbarColor;

    /**
     * Called by the base activity when the toolbar colors are known. A background of -1 means no
     * swatch color, so the control bar keeps its current background. The text color is passed on
     * either way, and applyToolbarColor treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // The control bar is looked up by id each time because the stub inflation in onCreate
            // can leave it absent.
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Last text put in the track title line, kept even when the view is missing. The Stopped
     * handling compares it with the no_track string to decide whether to blank the title, and it
     * is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Player service, filled in by audioConnection from the binder and cleared in onDestroy. Until
     * the bind completes it is null, and every playback path checks for that before sending
     * intents.
     */
    private AudioService audioService;
    /**
     * Set and cleared by cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * Cache service from cacheConnection. When it is null, the cache actions in the context menu
     * fall back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers below are created and registered in onStart and unregistered and set to
     * null in onStop. The null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference so that a
     * finished or cancelled task is not reused.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheController.StatusListener cacheObserver;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel callbacks clear it, and
     * it is saved so a recreated activity can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info lookup is running. It is saved as a parcelable so that onPrepareDialog can
     * start the lookup again after recreation, and it is cleared when the lookup ends or is
     * cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * The trackInfo* strings hold the dialog's contents between the lookup and onPrepareDialog. An
     * empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's description. It is saved with the instance state
     * and restored after layout, and set to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last live stream whose info lookup came back empty, so that the next request for
     * that stream skips the network and shows the plain dialog. Declared volatile, so a write from
     * any thread is visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * Running info lookup. It is cancelled in onDestroy and from the progress dialog's cancel
     * callback.
     */
    TrackInfoTask infoTask;

    /**
     * True when the track resources need expanding by the playlist manager. It decides whether
     * onCreate loads or builds the list, whether onStop saves it, and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingConfig;

    /**
     * Row list and its layout manager, created in onCreate. The layout manager's first fully
     * visible row is what savePlaybackState stores.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null before the menu is created and when the
     * refresh entry has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu existed, so that
     * onCreateOptionsMenu starts it. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ActivityState parentChecker = new MivorioActivity.ActivityState();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities this screen treats as parents, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264776_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The list shown in the rows. It can be replaced by the manager's loaded instance or by the
     * service's own instance when that describes the same playlist, so other code must re-read the
     * field rather than keep a copy.
     */
    private Playlist playlist;
    /**
     * Looked up lazily in the Stopped branch and cleared in onStop. The position updates fall back
     * to text-only output while it is null.
     */
    private SeekBar seekBar;
    /**
     * String resource id of the app name, resolved once in onCreate. -1 means unresolved. Share
     * texts use it as the fallback subject.
     */
    int appNameId = -1;
    /**
     * The cached views below are filled lazily with findViewById. onStop clears trackTitleView so
     * the title is looked up again after the screen returns.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * These two fields carry the requested sound type and list position across the permission
     * dialogs and the system settings screen. -1 means nothing is pending, and each outcome resets
     * them.
     */
    private int permissionRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Player mode, refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;

    /**
     * A single Toast reused by showToast, so each new mode message replaces the text of the same
     * toast instead of creating another one.
     */
    private Toast toast = null;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. With these values only the track info and share entries
     * are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Group ids of context menu entries. The entry's item id carries the list position, so
     * onContextItemSelected switches on the group and reads the row from the item id.
     */
    private static final int CONTEXT_OPT_RINGTONE = 1;
    private static final int CONTEXT_OPT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_OPT_ALARM_SOUND = 3;
    private static final int CONTEXT_OPT_SHARE = 4;
    private static final int CONTEXT_OPT_TRACK_INFO = 6;
    private static final int CONTEXT_OPT_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_OPT_CACHE_AND_BACKGROUND = 12;
    private static final int CONTEXT_OPT_CANCEL_CACHE = 13;

    /**
     * Ids for showDialog. Preparing the progress dialog starts the info lookup, and the lookup's
     * result then shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request codes given to requestPermissions. onRequestPermissionsResult and setSoundForItem
     * map each one to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Starting text and accent colors for the control bar, replaced by applyToolbarColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected, while serviceBinding covers the time
     * between bindService and that callback. Either one keeps onStart from binding again and makes
     * onStop unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Toggled on every run of progressBlinker, so consecutive runs alternate the time text between
     * visible and invisible.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed, so posts run on the main thread. The info lookup
     * callbacks use it to do dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate. -1 means it was not read.
     */
    private int rotation = -1;

    // Request code for starting the write settings management screen
    private static final int REQUEST_START_WRITE_SETTINGS_MANAGER = 50;

    /**
     * Player type this screen passes to AudioService every time it hands over its playlist or
     * sends a play request.
     */
    private static final int EXTERNAL_PLAYLIST = 3;
    /**
     * Launch intent extra naming a track index to start playing when the screen opens.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Track index from the launch intent. -1 means none. It is consumed once, by refreshTrackList
     * or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * A textColor of -1 means "take the text color of the toolbar theme". The theme lookup returns
     * 0 when the attribute is absent, and in that case primaryColor keeps its earlier value. The
     * accent color is derived from the same theme and primaryColor, and equals primaryColor when
     * there is no theme.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps only the icon's alpha shape and fills it with the color, so the play,
            // pause and stop icons match the title text.
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the audio file at the given position as a ringtone, alarm or notification sound on the Android device
     *
     * @param position The position of the desired audio file
     */
    private void setAsRingtone(int position, int typeMode) {

        // Saving a track as a sound needs mounted external storage, so every other storage state
        // ends with a toast that names the requested sound type.
        String extStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // Guards a position that may be stale after the playlist was replaced, for example
                // when a permission result comes back later. An invalid index gives the
                // could-not-get-item toast instead of an exception.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // A live stream has no file to copy, so it is refused for every sound type.
                    if (audioItem.source.isLive()) {
                        String typeName = ringtoneTypeName(typeMode);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (isCellularNetwork() || typeMode != RingtoneManager.TYPE_RINGTONE) {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_TYPE", typeMode);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = ringtoneTypeName(typeMode);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the name of the specified ringtone type
     *
     * @param ringtoneType A constant defined on RingtoneManager.
     * @return The name of the specified sound type.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Receives the playlist manager's broadcasts through LocalBroadcastManager, which delivers on
     * the main thread, so it may touch views and fields directly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced. It is true when the service has
                // no list yet or holds the same playlist as the old field, and only then is the
                // service switched to the newly loaded instance below.
                boolean isPlaylistAudiblePlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat starts OFF for a freshly loaded list, while shuffle is read from the old
                // list or the service, because getShuffleMode runs before the field changes.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio264776_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and playback state into the new instance
                    // before the rows are rebuilt, so the highlighted row matches what is playing.
                    applyPlaylistFromService(playlist);
                    refreshTrackList();
                    // The loaded list is written back through the manager, which also republishes
                    // it as the manager's current playlist.
                    savePlaylist();
                    if (isPlaylistAudiblePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = EXTERNAL_PLAYLIST;
                    }
                    syncPlayerState();
                    // A list loaded while paused starts the time blinking, just as a Paused
                    // broadcast would.
                    if (audioService != null && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the tracks are expanded from the resources instead,
                // which also shows the refresh spinner.
                refreshPlaylist();
            } else if ("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for PLAYLIST_LOADED, without a save here, because
                // refreshPlaylist asks for SAVE_AFTER_EXPANDING. The spinner is hidden even when
                // no playlist came back.
                boolean isPlaylistAudiblePlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio264776_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistFromService(playlist);
                    refreshTrackList();
                    if (isPlaylistAudiblePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = EXTERNAL_PLAYLIST;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name. valueOf throws for a name outside
                // PlaylistStatus.
                String statusName = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error has a spinner to stop. Load and save errors
                            // change nothing on screen.
                            hideRefreshProgress();
                            break;
                        default:
                            break;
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

    /**
     * Turns player broadcasts into UI updates. Every broadcast is ignored while the service is
     * playing a different playlist, so another screen's playback does not show up here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.STATE");
                intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so STATE must be the name of
                // an AudioService.PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing resets the display for the new track: the title comes from the
                    // service, the pause button shows, blinking stops and the time is forced
                    // visible (it may have been left invisible mid-blink), and the position
                    // returns to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((progressBlinker != null) && (timeCurrentView != null)) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // syncPlayerState also schedules progressUpdater, which then moves the
                        // seek bar once a second while playing.
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        if ((progressBlinker != null) && (timeCurrentView != null)) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // While paused, the time text blinks through progressBlinker instead of
                    // advancing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((progressBlinker != null) && (timeCurrentView != null)) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A real track title is blanked on stop, while the no_track text is left
                        // as it is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so that they reflect the new playback state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units the seek bar uses, and it is also formatted
                // for the time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    // Update the time text only
                    int position = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While stopped, a real title arriving
                // after the stop is replaced with an empty string unless the title already reads
                // no_track. For example, after Stopped blanks the title, a late broadcast with a
                // track name keeps it blank.
                if ((message == null) || (message.length() == 0)) {
                    message = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev889414.app1043743.broadcast.ERROR".equals(action)) {
                // Player errors are shown in the title line. A missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Records the text even when the view cannot be found, so the saved state and the Stopped
     * checks still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the time view up on first use and does nothing if the layout has none.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Private preferences file that setShuffleMode and setRepeatMode write the mode names to.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev889414.app1043743.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence example: during onCreate, before any list exists and before the service is bound,
     * this returns SEQUENTIAL. Once a list exists, its own mode wins over the service's.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The shuffle mode comes from this list, then the player, and is sequential otherwise
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Save the list position and the current playback state.
     */
    private void savePlaybackState() {
        // Stores the first fully visible row for refreshTrackList to scroll back to. NO_POSITION,
        // returned when no row is fully visible (for example, an empty list), is stored as 0.
        // commit writes synchronously, so the value is on disk before the activity can be stopped.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state and current track are stored only when a playlist exists.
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
     * The spinner is the expanded action view of the refresh item. Before the menu exists, the
     * request is remembered and onCreateOptionsMenu starts it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start the progress once the refresh action exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu creation does not start a spinner that is
     * no longer wanted.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264776_activity_title);

        // The control bar layout is inflated into the stub. setInflatedId(-1) leaves the inflated
        // root with the id from its own layout, and the stub is hidden if nothing was inflated.
        ViewStub musicStub = findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(-1);
            View contentView = musicStub.inflate();
            if (contentView == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // The buttons come from the inflated control bar, so they are looked up only after the
        // stub inflation above.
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

        trackList = findViewById(R.id.recycler);
        // Rows do not change the list's own size, which lets RecyclerView skip relayout of the
        // list when the adapter changes.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Resolved once. The -1 check keeps a value that was already set.
        if (this.appNameId == -1) {
            this.appNameId = AppNameResolver.getAppNameResId(this);
        }

        Intent intent;
        boolean savedShowingInfo = false;
        // A recreated activity restores the info dialog state, title text and refresh flags. These
        // keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            savedShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still running counts as showing info, so the load below ignores
            // the age of the saved list.
            savedShowingInfo = savedShowingInfo || (pendingInfoItem != null);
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent names no track.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Load the saved playlist unless it is already being loaded
        if (!Radio264776_PlaylistManager.isLoading(this)) {
            // Reached only when the manager is not already loading. If a load is already running,
            // for example because the activity was recreated mid-load, starting another is
            // skipped.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264776_track_types, R.array.Radio264776_track_files);
            if (playlistExpandable) {
                // An expandable list needs the refresh action. The load asks for a saved copy no
                // older than a day (DAY_IN_MILLIS, 86,400,000 ms), or of any age (0) when the info
                // dialog is being restored.
                needRefreshAction = true;
                // A restored or shown track info reloads regardless of age, otherwise only once a day
                loadPlaylist(showingTrackInfo || savedShowingInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable list is built straight from the resource arrays on this thread
                // and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264776/radio_playlist_1043743_889414_264776";
                expander = expander.addTracks(this, R.array.Radio264776_track_files, R.array.Radio264776_track_titles, R.array.Radio264776_track_descriptions, R.array.Radio264776_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // The flags are recomputed only on a fresh start, because a recreated activity
            // restored them from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264776_track_types, R.array.Radio264776_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A spinner that was running before recreation is shown again while the manager is
            // still expanding.
            if (Radio264776_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set volume control to media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The content ad is loaded into its layout here, and again in onDelayedAdLoad.
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display can be null, in which case rotation stays -1.
            this.rotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        // The base activity calls this to set the layout that onCreate then searches.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Lowercases the label and appends "_event", so it returns "radio_event".
     */
    private static String getEventName() {
        String appLabel = "Radio";
        return appLabel.toLowerCase() + "_event";
    }

    /**
     * Dispatches the control bar and indicator clicks by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int actionId = v.getId();
            if (actionId == R.id.play) {
                // Play hands this screen's playlist to the service and sends the service's own
                // play action with the current index. The index is 0 when there is no playlist.
                // Nothing happens before the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = EXTERNAL_PLAYLIST;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", EXTERNAL_PLAYLIST);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (actionId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop use the action strings and class of the bound service, so
                    // they also need a connected service.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (actionId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (actionId == R.id.prev) {
                // When the service is playing this list, the service moves to the previous track.
                // Otherwise only the local list's cursor moves and the rows redraw, without
                // starting playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (actionId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Same split for next. MANUAL is passed as the add mode for a step the user
                    // asked for.
                    playlist.next(Playlist.AddMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (actionId == R.id.indicator_shuffle) {
                // The indicator toggles between the two shuffle modes and shows the new mode in a
                // toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (actionId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the
                // mode counts as OFF, so the first press sets ONE_TRACK on the service only.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_START_WRITE_SETTINGS_MANAGER) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemId != -1) {
                    setSoundForItem(permissionRequestCode, pendingItemId);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending request first, because the dialog and permission paths finish
     * asynchronously and read these fields later. With storage access already granted, the sound
     * is set immediately and the pending state is cleared.
     */
    private void setSoundForItem(int permissionRequestId, int itemId) {
        permissionRequestCode = permissionRequestId;
        pendingItemId = itemId;
        int writeCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeCheck != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial, so an explanation dialog is shown first. Pressing OK
            // makes the system request, and Cancel or dismissing drops the request.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field, which still holds the request id stored
                                        // on entry, so the result is routed to the same sound
                                        // type.
                                        ActivityCompat.requestPermissions(Radio264776.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // The result arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestId);
            }
        } else {
            // Permission already granted: the request id is translated into its RingtoneManager
            // type. An unknown id does nothing.
            switch (permissionRequestId) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Used when the app may not write system settings. After an explanation, OK opens the system
     * screen for this app's package, and the answer comes back to onActivityResult with
     * REQUEST_START_WRITE_SETTINGS_MANAGER.
     */
    private void requestWriteSettingsAccess(int permissionRequestCode, int itemId) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev889414.app1043743"));
                                startActivityForResult(intent, REQUEST_START_WRITE_SETTINGS_MANAGER);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio264776.this.permissionRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio264776.this.permissionRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * False without a bound cache service or for a null or empty name. Otherwise the cache service
     * maps the name to a full path and the file is checked on disk.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Brings cache entries for this playlist in line with the cache and download settings and with
     * what the player is doing. The activity field must be set before execute. doInBackground
     * returns whether any entry changed, and onPostExecute then redraws the rows.
     */
    private class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Radio264776 activity;

        @Override
        protected Boolean doInBackground(Object... args) {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change during the run takes effect on
                // the next one.
                boolean keepCache = NetworkUtils.isCacheAllowed();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service is playing another list, playerItem is the empty item, so
                    // no row of this list counts as the current one.
                    boolean isPlaylistAudiblePlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerItem = isPlaylistAudiblePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalTracks = activity.playlist.size();
                    // The loop checks for cancellation on each row, so the cancel in onStop ends
                    // it early.
                    for (int i = 0; i < totalTracks && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean currentItem = audioItem.isSameAs(playerItem);
                        if (activity.audioCacheService.hasCacheEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A pinned entry is unpinned when keeping the cache is off or its file
                            // has gone.
                            if (cacheItem.pinned) {
                                if (!(keepCache && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setPinned(uri, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry is pinned when it may be kept and its file
                                // exists, or reset to NONE otherwise. Either way the rows need a
                                // redraw.
                                if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only when automatic downloads are
                            // allowed and the item is downloadable and not live.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING mark left on a row the player has moved
                                // away from becomes STOPPED.
                                if (!isPlaylistAudiblePlaying || !currentItem) {
                                    // No longer playing or streaming this item
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    // This applies equally when the service switched to another
                                    // list, because then no row is current.
                                    dataChanged = true;
                                }
                            }
                        }

                        // The current row's entry takes its state from the player: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                        if (isPlaylistAudiblePlaying && currentItem) {
                            CacheItem.CacheState cacheState = null;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            if (cacheState != null) {
                                activity.audioCacheService.updateStatus(uri, cacheState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // With no service bound, only pinning is reconciled. For example, a pinned
                    // entry whose file still exists while keeping is allowed is skipped and leaves
                    // the result false.
                    int totalTracks = activity.playlist.size();
                    for (int i = 0; i < totalTracks && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.audioCacheService.hasCacheEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setPinned(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            dataChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected void onPostExecute(Boolean dataChanged) {
            // A cancelled run or a run with no change leaves the rows as they are.
            if (!isCancelled() && dataChanged && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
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
     * Creates the adapter on first use and afterwards only swaps its playlist. Either way it
     * scrolls to the saved row and then handles a pending autoplay request once the service is
     * connected.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264776));
        } else {
            PlaylistAdapter trackListAdapter = (PlaylistAdapter) trackList.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Restores the row stored by savePlaybackState. The default is the top row.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so the track starts when the service is stopped, or
                // when it is paused on a different list. For example, a service paused on this
                // same list is left alone. The request is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !playlistSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no requested track, only autoPlayFirst starts track 0.
                if (!autoPlayFirst) {
                    return;
                }
                boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistSame) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Moves the list's cursor first, then fetches the item through the adapter. Without an
     * adapter, an item at that index or a connected service, nothing is played.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = null;
        if (listAdapter != null) {
            audioItem = (AudioItem) listAdapter.getItem(index);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = EXTERNAL_PLAYLIST;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes syncPlayerState fetch the new now-playing
                // text, since it writes the title only when that view is not cached.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    // If the service is not bound yet, it is bound with the same intent and
                    // onServiceConnected syncs the display. Otherwise the display is synced right
                    // away.
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerState();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu oldMenu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, oldMenu);

        // The share entry is pinned to the toolbar with its icon, or removed when sharing is
        // turned off for the menu.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = oldMenu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            oldMenu.removeItem(R.id.share);
        }

        // The refresh entry is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = oldMenu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            oldMenu.removeItem(R.id.refresh);
        }
        // Hands the already inflated menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, oldMenu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu oldMenu) {
        return super.onPrepareOptionsMenu(oldMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The visible row is saved before refreshing, so the rebuilt list scrolls back to
                // it.
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries need a playlist to count as handled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                // With a track in the player, the share text is "listening to" plus its
                // now-playing title, followed by the uri for remote items. For example, title "X"
                // on a remote item gives the listening_to text for "X", a space, then the uri.
                // Otherwise the local current item is used, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = nowPlayingText(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppNameResolver.resolve(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the album, artist and year present in brackets after the title, separated by commas.
     * For example, title "Song" with album "A" and artist "B" gives "Song (A, B)", and title
     * "Song" with only year "1999" gives "Song (1999)". Remote items get a space and their uri
     * appended, an item without a title uses its uri alone, and the result is wrapped in the
     * listening_to string.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (audioItem.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button value. Back
     * or touching outside reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Each entry's group is the option and its item id is the row position, which
     * onContextItemSelected decodes. An invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listPosition) {
        if (playlist != null && playlist.isValidIndex(listPosition)) {
            AudioItem audioItem = playlist.getItem(listPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_OPT_TRACK_INFO, listPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without a phone radio, matching the
            // check in setAsRingtone.
            if (ringtoneAllowed && isCellularNetwork()) {
                menu.add(CONTEXT_OPT_RINGTONE, listPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_OPT_NOTIFICATION_SOUND, listPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_OPT_ALARM_SOUND, listPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_OPT_SHARE, listPosition, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position
        int listPosition = item.getItemId();
        // Entries that carry no row position belong to the base class.
        if (listPosition == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_OPT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // Showing the progress dialog is what starts the lookup: onPrepareDialog
                        // reads pendingInfoItem.
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;
            case CONTEXT_OPT_RINGTONE:
                if (ringtoneAllowed) {
                    // Write-settings access is asked for first when missing. Otherwise
                    // setSoundForItem continues with the storage permission.
                    if (canWriteSettings()) {
                        setSoundForItem(PERMISSION_REQUEST_RINGTONE, listPosition);
                    } else {
                        requestWriteSettingsAccess(PERMISSION_REQUEST_RINGTONE, listPosition);
                    }
                }
                return true;
            case CONTEXT_OPT_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundForItem(PERMISSION_REQUEST_NOTIFICATION_SOUND, listPosition);
                    } else {
                        requestWriteSettingsAccess(PERMISSION_REQUEST_NOTIFICATION_SOUND, listPosition);
                    }
                }
                return true;
            case CONTEXT_OPT_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundForItem(PERMISSION_REQUEST_ALARM_SOUND, listPosition);
                    } else {
                        requestWriteSettingsAccess(PERMISSION_REQUEST_ALARM_SOUND, listPosition);
                    }
                }
                return true;
            case CONTEXT_OPT_SHARE:
                // Shares the row's own description rather than the player's current track.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            String nowPlaying = nowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppNameResolver.resolve(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case CONTEXT_OPT_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    // Downloads the track and has the cache service fire a pending play request
                    // when it is done. The play intent carries the row, player type, playlist id,
                    // manager prefix, title and a pending load intent for the saved playlist.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. Pending
                        // intents that differ only in extras would otherwise be treated as the
                        // same one and keep the first extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev889414.app1043743.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", listPosition);
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", EXTERNAL_PLAYLIST);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_MANAGER_PREFIX", Radio264776_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio264776_PlaylistManager.createLoadIntent(this, "Radio264776_playlist.json");
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the download intent
                        // starts AudioCacheService with the same uri and pending play request.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case CONTEXT_OPT_CACHE_AND_BACKGROUND:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    // Background download with autoplay off. It has the same eligibility rules as
                    // cache-and-play.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            case CONTEXT_OPT_CANCEL_CACHE:
                // Cancelling needs a bound cache service. Without one this does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row.
                playTrack(listPosition);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing, so a long-press on another row cannot pause unrelated
                // playback.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                    audioService.playerType = EXTERNAL_PLAYLIST;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                    audioService.playerType = EXTERNAL_PLAYLIST;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track, the player's position is reset together with the
                    // cache progress. For other rows, only the stored cache progress returns to 0,
                    // and only with a bound cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                        audioService.playerType = EXTERNAL_PLAYLIST;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(listPosition), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(listPosition), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null) {
                        // Deletes the cached copy directly or through a DELETE intent to
                        // AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Treats any phone type other than PHONE_TYPE_NONE as having a cellular radio. Without a
     * TelephonyManager it answers true.
     */
    private boolean isCellularNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * Loads the content ad again into the same layout once the base activity signals a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Gives a freshly loaded instance of a playlist to the service without losing its place. If
     * the service's list is a different object describing the same playlist, the current index is
     * carried over, or found again by item and then by uri. For example, if the service's item sat
     * at index 3 in the old copy but at 5 in the new one, index 5 is selected.
     */
    private void applyPlaylistFromService(Playlist servicePlaylist) {
        if ((audioService != null) && (servicePlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.init();
                // When the service's list is not the new one itself and not the same playlist
                // either, it belongs to another player and is left alone.
                if (oldPlaylist != servicePlaylist) {
                    // A service list that is a different playlist returns early, so the service
                    // keeps playing its own list.
                    if (!oldPlaylist.isSameAs(servicePlaylist)) {
                        return;
                    }
                    // Find the service's current item in the new playlist
                    int index = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the service's current
                    // item. With no current item, the index becomes -1 and the new list's cursor
                    // is left as it is.
                    if ((index == -1) || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = servicePlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = servicePlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (servicePlaylist.isValidIndex(index)) {
                        servicePlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service had a list. A service without
                // one simply receives the new list.
                servicePlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(servicePlaylist);
            audioService.playerType = EXTERNAL_PLAYLIST;
        }
    }

    /**
     * Seeds the manager with a playlist built from this expander without calling addTracks,
     * carrying only the path, modes and owner. Then it sends EXPAND with the resource array ids
     * and the file name, asks for a save after expanding, and shows the spinner.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264776_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264776/radio_playlist_1043743_889414_264776";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio264776_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264776_track_files);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264776_track_titles);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264776_track_descriptions);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264776_track_types);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264776_playlist.json");
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Sends LOAD for the saved file with the largest age accepted, in milliseconds. 0 accepts any
     * age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.action.LOAD", null, this, Radio264776_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264776_playlist.json");
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes the current list as the manager's playlist before sending SAVE, since the intent
     * names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.action.SAVE", null, this, Radio264776_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264776_playlist.json");
        Radio264776_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service holds the same playlist as this screen. Most playback-display
     * code checks it first.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Updates title, time and buttons from the service, but only when it is playing this list. A
     * position of -1 shows "0:00". While playing, progressUpdater is scheduled one second (1000
     * ms) out.
     */
    private void syncPlayerState() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000 /* msecs */);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The play and pause buttons swap: pause shows only when playing this screen's list, and play
     * shows otherwise. The stop button is not touched.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean nowPlaying = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (nowPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (nowPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each run flips the time view between visible and invisible. It is started on Paused and
     * stopped on Preparing, Playing and Stopped, and the stops force the view visible again.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the player position to the seek bar and time text and reposts itself every second
     * while the service is playing, so the chain ends once playback stops. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000 /* msecs */);
                    }
                } else {
                    // Update the time text only
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000 /* msecs */);
                    }
                }
            }
        }
    };

    /**
     * On connect, the service is stored and the display synced. If the service holds a non-empty
     * list describing the same playlist, that instance is adopted so that both sides share one
     * object. If the service has no tracks, it gets this screen's list. A pending autoplay request
     * then runs once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            syncPlayerState();
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = EXTERNAL_PLAYLIST;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) trackList.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = EXTERNAL_PLAYLIST;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. The service reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects the shared cache file and calls mergeAndDeleteCache with this screen's own
            // cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio264776_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // Each start re-reads the player mode from PodcastPreferences.
        streamMode = PodcastPreferences.getPlayerMode(this);

        // Binds with the START action unless a bind is already done or in flight.
        // onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev889414.app1043743.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", EXTERNAL_PLAYLIST);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Registers the player, ringtone and playlist manager receivers through
        // LocalBroadcastManager. Each filter lists the actions its receiver handles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev889414.app1043743.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev889414.app1043743.Radio264776.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Refreshes the display at once if the service is already connected.
        syncPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Radio264776_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds while a bind is still in flight as well, so a connection requested in onStart is
        // released.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again on return, and the spinner is
        // hidden because the menu state is not kept across a stop.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info lookup so its callback does not show dialogs for a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Overridden with no body, so the base class's version does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the mode on this screen's list and on the service's list (they may be the same object)
     * and stores its name under PLAYLIST_MODE. A toast appears only when text is given, which the
     * menu entries do not do.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * The repeat mode goes to the service and the local list, and its name is stored under
     * REPEAT_MODE. A toast appears only for the indicator click.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * The toast is created on first use and then only has its text replaced. Empty or null text
     * shows nothing.
     */
    private void showToast(String displayText) {
        if ((displayText != null) && (displayText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(displayText);
                toast.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on return. A list left EXPANDED is expanded again, and
        // a SAVED one is reloaded if it is older than a day. Any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio264776_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is keeping non-configuration state. onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending lookup item is written only when one exists, and the scroll offset only
        // while the info dialog is up. The keys match the reads in onCreate.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The visible row is saved on every pause, so refreshTrackList can scroll back to it.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The info dialog's view is inflated once per dialog creation and kept in
            // trackInfoView for onPrepareDialog. Both OK and cancel mark the dialog as no longer
            // shown.
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and forgets its item.
                // With no task running, the cancel changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fills the info dialog from the trackInfo fields. Each of the artist, album, year,
            // stream and description sections shows its heading, divider and text only when its
            // value is non-empty, and hides all three otherwise. A missing title shows
            // track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout by posting to the scroll
                        // view, because scrolling before the text is measured would have no room
                        // to move.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Preparing the progress dialog starts the lookup for pendingInfoItem. Live streams
            // query the stream through MediaRequest. Other tracks read tag data from an asset or a
            // remote file.
            final AudioItem audioItem = pendingInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // Skip the lookup for a stream whose page failed last time
                    if (isNewHtml(audioItem.uri)) {
                        // A stream whose last lookup failed goes straight to the plain dialog
                        // without a request.
                        pendingInfoItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                // StreamInfo.empty() is compared by identity, as the marker for
                                // "no data". A success clears the failed uri, and an empty answer
                                // records it.
                                if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                                    lastBadHtml = null;
                                    showTrackInfo(audioItem, streamInfo);
                                } else {
                                    lastBadHtml = audioItem.uri;
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            }
                        };
                        MediaRequest task = new MediaRequest(listener);
                        infoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingInfoItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // The lookup fields are cleared in the callback, so a later cancel of
                            // the progress dialog finds no task.
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                // The dialog work is posted through the main-thread handler,
                                // whatever thread the callback arrives on.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        // Basic fields come from the playlist item. Album, artist
                                        // and year from the lookup replace them, and the lookup's
                                        // title does so only when it is non-empty.
                                        setTrackInfo(audioItem, StreamInfo.empty());
                                        // The lookup result is applied after setTrackInfo, which
                                        // blanks album, artist and year. This order is what lets
                                        // the lookup's values show.
                                        if (info != null) {
                                            trackInfoAlbum = info.album;
                                            trackInfoArtist = info.artist;
                                            trackInfoYear = info.year;
                                            if (info.getTitle() != null && info.getTitle().length() > 0) {
                                                trackInfoTitle = info.getTitle();
                                            }
                                        }
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened through the asset manager, and anything else is read
                    // from its uri.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist.folder;
                            // The asset path is the playlist folder joined to the uri when the
                            // folder is non-empty. For example, folder "music" and uri "a.mp3"
                            // give "music/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears, filled from
                            // the playlist item alone.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        setTrackInfo(audioItem, StreamInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // With no pending item, for example after a restore once the lookup had finished,
                // the progress dialog is simply removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * True for a non-null argument that differs from lastBadHtml. After a successful lookup
     * lastBadHtml is null, so every uri passes.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then removes the progress dialog and shows the filled info
     * dialog on the main thread with the scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * With stream data, the title becomes the item title, a blank line and the stream title (or
     * just the item title when the stream title is empty). The stream section lists status,
     * current and unique listeners, peak, maximum and bitrate, one per line. Without data, that
     * section is empty. Artist, album and year are always blanked here, and callers that have tag
     * data set them afterwards.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String statusInfo;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String line = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getTitle().length() > 0 ? audioItem.title + line + line + streamInfo.getTitle() : audioItem.title;
            statusInfo = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + line +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + line +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + line +
                    getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            statusInfo = "";
        }
        trackInfoShoutcast = statusInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }
}
