/*
 * Shows one radio playlist as a scrolling list with play, pause and stop controls, and drives
 * playback through a bound AudioService. The playlist is loaded, expanded from resource arrays or
 * saved by starting Radio264886_PlaylistManager with an action intent. The list object travels
 * through that class's static current-playlist slot, and results come back as local broadcasts
 * that PlaylistManagerReceiver turns into a new value for the playlist field. AudioServiceReceiver
 * copies playback state, position and now-playing text into the controls, but only while the
 * service holds the same list as this activity. onStart binds the service and registers the three
 * receivers, and onStop saves, unbinds and unregisters them. Context-menu actions (set as sound,
 * share, track info, cache downloads) keep their request in shared pending fields while permission
 * dialogs, the settings screen and background info tasks run.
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

public class Radio264886 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    private static boolean defaultEnabled = true;
    /**
     * Holds -1 until onCreate replaces it with AppNameResolver.getAppNameResId; the result is
     * later passed to AppNameResolver.resolve to build the fallback share text when no track can
     * be described.
     */
    int themeColor = -1;

    /**
     * Fetched once in onCreate, before onStart first runs, because onStart and onStop use it to
     * register and unregister the three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null whenever it is not registered: onStart creates and registers it
     * only if null, and onStop unregisters it and sets it back to null, so the two calls always
     * pair up.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Stays -1 if the default display is unavailable; otherwise onCreate stores the display
     * rotation seen at creation.
     */
    private int initialRotation = -1;

    ///////////////////////////////////////////////////////////////////////////
    // State checker
    ///////////////////////////////////////////////////////////////////////////

    private static MivorioActivity.ActivityState parentChecker = new MivorioActivity.ActivityState();

    /**
     * Delegates to the static parentChecker with the key "material"; because the checker is
     * static, its state is shared by every instance of this activity rather than reset on
     * recreation.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Tells the base class this screen is a list screen, not a detail screen.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Instance State
    ///////////////////////////////////////////////////////////////////////////

    private boolean retainedInstance;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra; -1 means no auto-play.
     * Whichever of onServiceConnected or updateTrackList first sees both a playlist and a service
     * consumes it and resets it to -1, so the track starts at most once.
     */
    private int autoPlayTrack = -1;

    ///////////////////////////////////////////////////////////////////////////
    // External Resources
    ///////////////////////////////////////////////////////////////////////////

    protected RecyclerView recyclerView;
    /**
     * Used by updateTrackList to scroll back to the saved "listIndex" and by savePlaybackState to
     * record the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; updateRefreshMenu and stopRefreshProgress test it before animating.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before the menu existed, so onCreateOptionsMenu can
     * start the animation once the item appears; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; onCreate sets it from
     * Playlist.isExpandable, and it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * The three buttons are looked up lazily; onCreate and updatePlayPauseButtons only call
     * findViewById while the field is still null.
     */
    private ImageButton stopButton;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Found lazily by setTimeText; also the view that blinkTicker hides and shows while playback
     * is paused.
     */
    private TextView timeCurrentView;
    /**
     * onStop and playTrack clear this so the next setTrackTitle looks it up again;
     * updatePlaybackUi writes the now-playing text only while it is null.
     */
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists; saved in instance
     * state and compared with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * True while the track-info dialog (id 2) should be filled; the dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track-info text, saved on rotation and restored by a posted scrollTo;
     * showTrackInfo resets it to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The dialog texts below are filled by setTrackInfo, written to and read back from the
     * instance state, and shown by onPrepareDialog only when non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means the progress dialog is up. It is put in the
     * instance state as a Parcelable, and onCreate treats a restored value like auto-play when
     * picking the load age.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live item's URI in isNewTrackHtml; when equal, no stream request is made and
     * empty stream info is shown. Saved across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * The list this activity shows. Broadcast results and onServiceConnected replace it, the
     * latter with the service's own instance when both describe the same list, so changes to
     * either are seen by both.
     */
    private Playlist playlist;
    /**
     * Whether the track arrays need expanding by the playlist manager; only expandable lists are
     * saved in onStop and refreshed in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Found only by resetProgress; while null, position updates write just the time text.
     */
    private SeekBar seekBar;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast so repeated messages replace each other instead of queuing.
     */
    private Toast toast = null;

    ///////////////////////////////////////////////////////////////////////////
    // Local State
    ///////////////////////////////////////////////////////////////////////////

    private boolean serviceBound = false;
    /**
     * True from bindService until onStop, which keeps onStart from binding a second time while a
     * connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Cleared in onCreate; when true, onServiceConnected or updateTrackList starts track 0 and
     * clears it again.
     */
    private boolean resumePending;

    /**
     * Starting values; applyToolbarColor replaces both in onCreate and again whenever a toolbar
     * swatch arrives.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarIconColor = 0xdfffffff;

    ///////////////////////////////////////////////////////////////////////////
    // Permissions and Preferences
    ///////////////////////////////////////////////////////////////////////////

    private boolean ringtoneAllowed = false;
    /**
     * These flags gate both the context-menu entries and the actions behind them, so an action is
     * skipped even if its menu id arrives some other way.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareAllowed gates the per-track share entry; shareOption decides whether the toolbar share
     * item is kept in the options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareOption = true;

    /**
     * Carry a sound request across dialogs, the permission result and the settings screen: request
     * codes 1, 2 and 3 mean ringtone, notification and alarm. -1 means nothing pending, and each
     * finishing path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Flipped on each blink tick so the time view alternates between visible and invisible.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created on the thread that builds the activity, so posted runnables run there; info-task
     * callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and cleared in onStop.
     */
    private TrackCacheTask trackCacheTask;

    /**
     * Second step of setting a sound: makes sure external-storage write permission is held and
     * then calls setAsSound. When permission is missing, the request is finished later in
     * onRequestPermissionsResult with the same request code.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        // Stored first because the dialog listeners and onRequestPermissionsResult read these
        // fields, not the arguments.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // After an earlier denial the user first sees a rationale dialog; only its positive
            // button goes on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again.

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons, so which tells them apart;
                                // anything but the positive button drops the pending request.
                                switch (which) {
                                    // Uses the stored request code, so the result arrives in
                                    // onRequestPermissionsResult under the same 1, 2 or 3.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio264886.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // pendingRequest handled in onRequestPermissionsResult
            }

        } else {

            // permission has been granted, continue

            switch (requestCode) {
                // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
                // any other code does nothing.
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is finished on this path, so the pending pair is cleared here.
            pendingRequestCode = -1;
            pendingItemIndex = -1;

        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Load, save, and expand playlist
    ///////////////////////////////////////////////////////////////////////////

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to load the saved JSON file; the answer comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264886.PlaylistManager.action.LOAD",
                null,
                this,
                Radio264886_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264886_playlist.json");
        // Maximum age of the saved file in milliseconds; callers pass 86400000 (24 × 60 × 60 ×
        // 1000, one day) or 0.
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Starts a fresh expansion from the resource arrays; the expanded list returns via
     * PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both stop the refresh animation
     * started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264886.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio264886_PlaylistManager.class);
        // The builder carries settings that the intent does not: folder path, expand mode,
        // shuffle, repeat and owning class name.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio264886/radio_playlist_1043743_889414_264886";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Keeps the shuffle mode of the list being replaced so a refresh does not reset it.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // Must come before startService, because the intent carries only resource ids and the
        // manager takes the skeleton list from this static slot.
        Radio264886_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264886_track_files);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264886_track_titles);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264886_track_descriptions);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264886_track_types);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264886_playlist.json");
        // The manager writes the expanded list to the same JSON file, so a later load can skip
        // expanding.
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh animation now, or marks it pending if the menu item does not exist
        // yet.
        updateRefreshMenu();
    }

    /**
     * Saves the current list to the JSON file through the manager; PLAYLIST_SAVED is received but
     * needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264886.PlaylistManager.action.SAVE",
                null,
                this,
                Radio264886_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264886_playlist.json");
        // Same static hand-off as in expandPlaylist: the manager reads the list from this slot, so
        // it must be set before startService.
        Radio264886_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Local broadcast handling (audio service, setting sounds)
    ///////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Mirrors audio-service broadcasts into the controls and the list rows; registered in onStart,
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist needs a service, a playlist and the same list in both, so
            // before binding, or while another screen's list plays, every event is dropped.
            if (!isPlayingThisPlaylist()) {
                // Ignore events about a different playlist
                return;
            }
            if ("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED".equals(action)) {
                // The state string is parsed with Enum.valueOf, which throws for a missing extra
                // or a name that is not a PlaybackState constant.
                String state = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.STATE");
                intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets seek bar and time to zero before
                    // any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no_track text, so that
                    // message stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing lets updatePlaybackUi restart the one-second progress ticker and
                    // then stops any pause blinking.
                    case Playing:
                        isSeekable();
                        hasTimeDisplay();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        // ignore
                        break;
                }
                // Update the list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows draw the playing or paused state of their track, so every state change
                // redraws the whole list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED".equals(action)) {
                // With a seek bar the bar and the time text both move; without one only the time
                // text changes.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    hasTimeDisplay();
                    int pos = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                // An empty or missing text becomes the no_track string. A real text is blanked
                // while the service is stopped and the title is not already no_track, so a stale
                // station name does not reappear after stopping.
                String text = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev889414.app1043743.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; an intent without a message changes
                // nothing.
                String text = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }

        }

    }

    /**
     * Applies the playlist manager's results; registered in onStart, unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED share the same steps, but only LOADED saves the list again and
            // only EXPANDED stops the refresh animation.
            String action = intent.getAction();
            if ("com.mivorio.dev889414.app1043743.Radio264886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Determine if currently playing the playlist to be loaded
                boolean applyToAudioService = false;
                // Worked out before the field is replaced, so it compares the service's list with
                // the old list: true when the service has no list or holds the same one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    applyToAudioService = true;
                }
                // Get state to apply to loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Read before the playlist field changes, because getShuffleMode returns the
                // current list's mode; repeat mode always comes back OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in this static slot; null means there is nothing
                // to apply.
                Playlist newList = Radio264886_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // Apply preserved state to the playlist
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the new object to the service after copying the service's current
                    // track and state onto it.
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    // Writes the freshly loaded list back through the manager.
                    savePlaylist();
                    if (applyToAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekable();
                    hasTimeDisplay();
                    updatePlaybackUi();
                    // Restarts the pause blink, since the new list may be the one the service has
                    // paused.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev889414.app1043743.Radio264886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist yet, so expand the playlist.
                expandPlaylist();
            } else if ("com.mivorio.dev889414.app1043743.Radio264886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Determine if currently playing the playlist to be loaded
                boolean applyToAudioService = false;
                // Same check as in the loaded branch, again against the list that is about to be
                // replaced.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    applyToAudioService = true;
                }
                // Get state to apply to loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Radio264886_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // Apply preserved state to the playlist
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // No save here: the expand request already asked the manager to save after
                    // expanding.
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    if (applyToAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // Runs even when no list came back, so the refresh animation always stops once an
                // expansion finishes.
                stopRefreshProgress();
            } else if ("com.mivorio.dev889414.app1043743.Radio264886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev889414.app1043743.Radio264886.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is parsed with Enum.valueOf, so it must name a PlaylistStatus
                // constant; only ERROR_EXPANDING changes anything, by stopping the refresh
                // animation.
                String status = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    // Service connections
    ///////////////////////////////////////////////////////////////////////////

    private AudioService audioService;
    /**
     * Binding is started in onStart or playTrack; this connection stores the service, updates the
     * controls and reconciles the two playlists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is taken from the binder's serviceRef and may come back null, which is
            // why each use below checks it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            hasTimeDisplay();
            updatePlaybackUi();

            // A service that was already paused on this list gets the blinking time back as soon
            // as the activity reconnects.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // If the service already holds the same list, its instance replaces this one so both
            // share one object; if it holds none, this list is pushed to it; a different list is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist currentAudioPlaylist = audioService.getPlaylist();
                if (currentAudioPlaylist != null && currentAudioPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentAudioPlaylist)) {
                        // The same playlist. Use the audio service's playlist.
                        playlist = currentAudioPlaylist;
                        // The adapter is switched to the service's instance so rows show its
                        // current index.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentAudioPlaylist);
                        }
                    }
                } else {
                    // No playlist in the audio service. Use this one.
                    audioService.setPlaylist(playlist);
                    // The service had no list or an empty one, so it takes this activity's list.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();

                // A launch-intent track wins over resumePending: it plays, both are cleared, and
                // the method stops there.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                    return;
                }
                // Without an explicit track a pending resume starts from the first track.
                if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Set to null when the cache service disconnects.
     */
    private AudioCacheController trackInfoLoader;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder unwrapping as the audio connection, but the result is used at once
            // without a null check.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Selects the shared cache file, then folds this screen's own cache file into it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio264886_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag and loader lets later code fall back to starting the cache service
            // with intents.
            cacheServiceBound = false;
            trackInfoLoader = null;
            isCacheEnabled();
        }

    };

    // Blinks the elapsed time while playback is paused
    private BlinkController blinkTicker =
            new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick hides the time if it was shown and shows it if it was hidden;
            // stopTimeBlink ends in the visible state.
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once and posts itself again 1000 ms later while the service is
     * still playing, so it stops on its own after pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Use a seek bar
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, so the text falls back to
                    // "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // Posting on the seek bar view ties the next tick to that view; the return
                    // keeps the time-only branch from posting a second tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }
                hasTimeDisplay();
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                // Same one-second loop as the seek-bar branch, but posted on the time view.
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Activity Lifecycle: onCreate, onRestoreInstanceState, onSaveInstanceState
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the broadcast manager must exist before onStart registers receivers, and
        // the controls must be inflated before the buttons are looked up.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264886_activity_title);

        // Get music controls
        ViewStub stub = findViewById(R.id.music_controls);
        // Fills the controls stub with the radio layout; a null inflate result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps its own id instead of taking the
            // stub's.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get player controls buttons
        if (playButton == null) {
            // The activity listens for all control clicks and branches on the view id in onClick.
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

        // Initialize list view
        recyclerView = findViewById(R.id.recycler);
        // Rows do not change the list's size, so the RecyclerView can skip measuring again on
        // adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set only once per instance; the -1 check stops a second assignment.
        if (themeColor == -1) {
            themeColor = AppNameResolver.getAppNameResId(this);
        }

        // True when a restored dialog or a restored in-flight info fetch must reappear; it forces
        // a fresh load (maximum age 0) instead of accepting a day-old file.
        boolean autoPlay;
        // See if there is saved state
        if (savedInstanceState != null) {
            // The saved "showing track info" flag seeds autoPlay and is also kept in its own
            // field.
            autoPlay = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = autoPlay;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running before recreation counts as auto-play too, so the
            // load below is not allowed to use an old file.
            if (pendingItem != null) {
                autoPlay = true;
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

            // Refresh state is restored so the menu built later shows the same item and animation
            // as before recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            autoPlay = false;
        }

        // Detect auto play via intent
        Intent intent = getIntent();
        // Read only on first creation, so a rotation does not start the launch track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Always starts false; none of the restore steps above sets it.
        resumePending = false;

        // When the manager is idle, this screen starts its own work: expandable lists are loaded
        // from the saved file, others are built directly from the resource arrays.
        if (!Radio264886_PlaylistManager.isLoadingOrExpanding(this)) {
            // A background thread is not loading or expanding the playlist;
            // proceed with loading the playlist from the resource array
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264886_track_types,
                    R.array.Radio264886_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a plain launch passes 86400000, so a saved file up to one day old is
                // reused; a restored dialog or info fetch passes 0, which forces a fresh load.
                loadPlaylist(!showingTrackInfo && !autoPlay ? 86400000L : 0L);
            } else {
                // Playlist does not need expanding; build it now
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same folder path that expandPlaylist gives the manager, so both ways of building
                // the list point at one location.
                builder.path = "Radio264886/radio_playlist_1043743_889414_264886";
                Playlist.PlaylistExpander loaded = builder.addTracks(this,
                        R.array.Radio264886_track_files,
                        R.array.Radio264886_track_titles,
                        R.array.Radio264886_track_descriptions,
                        R.array.Radio264886_track_types);
                // Same settings that expandPlaylist sets, so a directly built list matches an
                // expanded one.
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                // Shows the list at once, since no broadcast will follow for a directly built
                // list.
                playlist = loaded.build();
                updateTrackList();
            }

        } else {
            // A background thread is loading or expanding the playlist

            if (savedInstanceState == null) {
                // On recreation the restored flags are kept; on a fresh start they are recomputed.
                // The manager's result will arrive through the receiver registered in onStart.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264886_track_types,
                        R.array.Radio264886_track_files);
            }

            // The menu does not exist yet, so this only marks the refresh animation as pending.
            if (Radio264886_PlaylistManager.isExpanding(this)) {
                // Show the refresh icon with animation
                updateRefreshMenu();
            }

        }

        // Make the volume buttons control the audio stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads, if present
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the initial rotation for comparison when later checking if the rotation has changed
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Without a display, initialRotation stays -1.
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 selects the theme's toolbar text colour until a swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColor(-1);

    }

    @Override
    protected void setContentView() {
        // The layout must contain the recycler, the controls stub, the ad container and the
        // control views looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities are listed in a string-array resource rather than in code.
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264886_activity_title);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Each key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is pending; onCreate reads a missing key as null.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the last stored
        // value is saved.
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

        // Keeps the refresh menu state across recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from setSoundWithPermission; an empty grant array means the
        // request was cancelled and counts as a refusal.
        switch (requestCode) {
            // Uses the stored item index because the permission callback carries only the request
            // code.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Codes this activity does not use go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared after any result, granted or not.
        pendingRequestCode = -1;
        pendingItemIndex = -1;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses when opening the system
        // settings screen.
        if (requestCode == 50) { // Handle permission to write settings
            // The result code is not used; the write-settings permission is checked again
            // directly.
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            } else {
                // Permission now granted: continue to the storage-permission step with the stored
                // request.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container used in onCreate once the base class allows it.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {

        // Stops a running info fetch so its callback cannot show dialogs on a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // Drops the service reference; the binding itself was already released in onStop.
        audioService = null;

        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Activity Lifecycle: onStart, onStop, onPause, onResume, onRestart
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start so a changed preference applies after returning to the screen.
        streamMode = PodcastPreferences.getPlayerMode(this);

        // serviceBinding blocks a second bindService while the first is still connecting.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev889414.app1043743.audio.action.START", null, this,
                    AudioService.class);
            // The player-type value 3 matches what every call in this class assigns to
            // audioService.playerType.
            serviceIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register receiver for audio service events
        if (audioServiceReceiver == null) {
            // Audio-service actions whose intents reach AudioServiceReceiver.
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        // Register receiver for set ringtone events
        if (setRingtoneReceiver == null) {
            // Ringtone-service results.
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
            }
        }

        // Register receiver for playlist manager events
        if (playlistManagerReceiver == null) {
            // Playlist-manager results; they must be registered before a load or expansion started
            // in onCreate can finish.
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev889414.app1043743.Radio264886.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev889414.app1043743.Radio264886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev889414.app1043743.Radio264886.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev889414.app1043743.Radio264886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev889414.app1043743.Radio264886.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        // Update UIs to reflect current audio service state
        updatePlaybackUi();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only expandable lists, and not while the manager is still saving or expanding.
        if (playlistExpandable && !Radio264886_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running cache task is cancelled so it does not keep working after the screen stops.
        if (trackCacheTask != null) {
            trackCacheTask.cancel(true);
            trackCacheTask = null;
        }
        // Also unbinds when a connection is still pending, since bindService already registered
        // it.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // After unregistering, broadcasts sent while stopped are missed; onStart calls
        // updatePlaybackUi to catch up.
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

        // Dropped so later lookups find views again after the screen returns.
        trackTitleView = null;
        seekBar = null;

        // Clears both the animation and the pending flag.
        stopRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position, playback state and current index before the screen can be
        // stopped.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh the playlist, but only if the playlist is expandable.
        if (playlistExpandable) {

            // Refresh ads
            AdHelper.reset();

            // Determine saved playlist status
            PlaylistStatus status = Radio264886_PlaylistManager.getStatus(this);

            // A list that was last expanded is expanded again; a list that was last saved is
            // reloaded if its file is under a day old.
            if (status == PlaylistStatus.EXPANDED) {
                // Re-expand the playlist
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 hours.
                loadPlaylist(86400000L);
            }

        }

    }

    ///////////////////////////////////////////////////////////////////////////
    // Options Menu
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base class also gets the menu through the three-argument call at the end.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its own icon when sharing is on, and
        // removed otherwise.
        if (shareOption) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item only for expandable lists and replays an animation requested
        // before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            // Cleared so updateRefreshMenu and stopRefreshProgress do not touch a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Handled by the base class's own overload with false as its third argument.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that set handled to false are passed on to the base class below.
        boolean handled = true;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // Shows a fixed message and does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll and playback state first, then starts a full re-expansion.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Sends the service's stop action as a start-service intent; nothing happens before
            // the service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The repeat items need a playlist; without one they pass to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    // Unhandled here; the base class decides.
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            // Shuffle is applied here and then also passed on, since handled stays false.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Share text is, in order: the now-playing title, then a remote item's URI, then the
            // current playlist item described by describeTrack, and finally the app-name fallback.
            case R.id.share:
                // Example: now-playing "Jazz Hour" on a remote item gives the listening_to text
                // with "Jazz Hour", a space, then the item's URI.
                String text = "";
                // hasTrack is checked first, so the playlist branch runs only when the service has
                // no track.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Only remote items add their URI.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack always wraps its result in the listening_to text.
                    text = describeTrack(playlist.getCurrentItem());
                }
                // With no description at all, the share names the app instead.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameResolver.resolve(this, themeColor));
                }

                // Shared as plain text through the system share sheet.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            // Returns whatever the base class answers for items it passes on.
            if (!super.onOptionsItemSelected(item)) {
                handled = false;
            } else {
                handled = true;
            }
        }
        return handled;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Both this list and the service's list get the mode; when they are the same object, that
        // object is set twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // Stored as the enum name under "PLAYLIST_MODE" in the shared audio preferences; commit
        // writes at once.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        // Only toolbar and indicator clicks pass a message; menu items pass null and show no
        // toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service gets the mode through its setter, this list through its field; "REPEAT_MODE"
        // stores the enum name.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // Created once and reused, so a second message replaces the first instead of waiting
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Player controls
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Dispatches on view id; ids not listed are ignored.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service first, so the service plays this screen's
                // list even if another was loaded.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the list's current index, or 0 without a list.
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop need a bound service; before binding the taps do nothing.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on this list it moves the track itself; otherwise only this
            // list's current index moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            // Without a list, a toast reports that there is no playlist.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AddMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows which one is now on.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; without a list the mode counts as OFF, so
            // the first tap selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    ///////////////////////////////////////////////////////////////////////////
    // PlaylistAdapter Listeners
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onItemClick(int itemIndex) {

        // Negative indices come from rows without a valid position and are ignored.
        if (itemIndex < 0) {
            return;
        }

        // playTrack sets the index and starts playback when the service is bound.
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // The menu group id is the action and the item id is the row index; onContextItemSelected
        // reads both back.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);

            // Items that exist get a track-info entry (group 6) and their title as header.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs the flag and a device with phone hardware.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Context Menu Actions
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row index; -1 means the item did not come from a track menu.
        int contextMenuItemIndex = item.getItemId();
        if (contextMenuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id picks the action; each handled case returns true even when the action is
        // skipped.
        int contextMenuGroupId = item.getGroupId();
        Intent intent = null;
        switch (contextMenuGroupId) {
            // Setting a sound takes two permission steps in order: write-settings first
            // (requestWriteSettingsPermission), then storage (setSoundWithPermission).
            case 1: // Ringtone
                if (ringtoneAllowed) {
                    // Without write-settings permission, the request is stored and finished in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, contextMenuItemIndex);
                    } else {
                        // Ask to help write settings
                        requestWriteSettingsPermission(1, contextMenuItemIndex);
                    }
                }
                return true;
            case 2: // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, contextMenuItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, contextMenuItemIndex);
                    }
                }
                return true;
            case 3: // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, contextMenuItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, contextMenuItemIndex);
                    }
                }
                return true;
            // Builds the same share text as the toolbar item but for the chosen row.
            case 4: // Share
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
                        if (audioItem != null) {
                            // Example: title "Song", album "Live", year "1999" gives the
                            // listening_to text with "Song (Live, 1999)".
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNameResolver.resolve(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Stores the item and opens progress dialog 3; onPrepareDialog starts the matching
            // info task.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Downloads the track into the cache, then has the cache service fire a PendingIntent
            // that plays it; live streams and non-downloadable items are skipped.
            case 11: // Queue and play cache download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(contextMenuItemIndex);
                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                        // Used as the PendingIntent request code so each download gets its own
                        // PendingIntent.
                        int notificationId = IdGenerator.next();
                        Playlist list = playlist;
                        String descr = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev889414.app1043743.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", contextMenuItemIndex);
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_ID", list.id);
                        }
                        // The playlist id and manager prefix let the service find this list again
                        // when the download finishes.
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_MANAGER_PREFIX", Radio264886_PlaylistManager.getActionPrefix());
                        if (descr != null && !descr.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TITLE", descr);
                        }
                        // Include an intent for recreating the playlist if the audio service was destroyed.
                        Intent serviceIntent = Radio264886_PlaylistManager.createLoadIntent(this, "Radio264886_playlist.json");
                        // Carries a load intent for the saved JSON file, so the list can be
                        // rebuilt if the audio service was destroyed in the meantime.
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), serviceIntent, 0));
                        // Wraps the play intent; the cache service fires it when the download
                        // completes.
                        PendingIntent onComplete = PendingIntent.getService(this,
                                notificationId,
                                playIntent, 0
                        );
                        // A null PendingIntent shows a service error instead of downloading.
                        if (onComplete != null) {
                            // Start the cache download, then play
                            if (audioCacheService != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the autoplay intent is started.
                                audioCacheService.startDownload(track.uri,
                                        false,
                                        true,
                                        onComplete);
                            } else {
                                // Fall back to start service
                                Intent downloadIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY_INTENT", onComplete);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Queues the download without playing; the start-service fallback marks AUTOPLAY
            // false.
            case 12: // Queue download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(contextMenuItemIndex);
                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            // Use a start service intent
                            Intent downloadIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case 13: // Stop download
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(contextMenuItemIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            // Both group ids play the chosen row, like a tap on it.
            case 14:
            case 15: // Play selected track
                playTrack(contextMenuItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Acts only when the row is the current track of the list the service is playing;
            // autoplay is turned off first so the pause holds.
            case 16: // Pause the selected track if it is current
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17: // Stop the selected track if it is current
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Resets the cached progress to 0; for the playing track the service position is reset
            // too.
            case 18: // Remove the selected track from the cache
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(contextMenuItemIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        // A row that is not playing needs the cache service for a reset; without
                        // it nothing changes and the list is not redrawn.
                        audioCacheService.updateProgress(playlist.getUri(contextMenuItemIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file, through the bound service or a DELETE intent.
            case 19: // Delete from cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(contextMenuItemIndex);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                        } else {
                            // Use a start service intent
                            Intent deleteIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress spinner; onPrepareDialog fills
        // one and starts the fetch for the other.
        switch (id) {
            case 2: // Track info
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both mark the dialog closed, so it is not reopened
                                // after recreation.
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
            case 3: // Progress bar for loading track info
                // Indeterminate because the info tasks report no progress.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancels only when a task exists; removeDialog then makes the next
                        // showDialog(3) build a fresh dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case 2: // Track info dialog
                // Each section below is shown with its heading and divider only when its text is
                // non-empty, and hidden entirely otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // Without a title, a fixed placeholder string is shown.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                            // Posted so it runs after layout; scrolling before the text is
                            // measured would not move the view.
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: // Progress bar for loading track info
                // Chooses how to fetch info for pendingItem. Live streams use MediaRequest
                // unless the URI equals lastBadHtml, in which case empty stream info is shown
                // directly. Assets use AssetInfoTask. Everything else uses RemoteInfoTask. Each
                // task is kept in pendingTask so cancel and onDestroy can stop it.
                final AudioItem item = pendingItem;
                // A missing item posts removal of the progress dialog at the end of this case.
                if (item != null) {
                    if (item.source.isLive()) {
                        // Stream info is requested unless this URI is the one stored in
                        // lastBadHtml.
                        if (isNewTrackHtml(item.uri)) {
                            pendingItem = item;
                            MediaRequest streamTask = new MediaRequest(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            });
                            // Stored so cancelling the spinner or destroying the activity can stop
                            // it.
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        // A URI equal to lastBadHtml skips the request and shows the dialog with
                        // empty stream info.
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Asset items read their file descriptor from the APK; other items go to
                    // RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // A file that cannot be opened clears the fetch and removes the
                            // spinner; no info dialog follows.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Hide progress bar
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Remote items fetch info from their URI.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }
                // Removal is posted to run after the current dialog step finishes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Hide progress bar
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared as soon as the task reports, before the UI work, so a cancel coming in between
        // finds nothing to cancel.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // Everything after this runs on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Hide progress bar
                    removeDialog(3);
                    // Fields must be set and showingTrackInfo must be true before showDialog(2),
                    // because onPrepareDialog reads both.
                    setTrackInfo(item, info);
                    // A new track starts at the top of its text.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Empty info is recognised by identity with StreamInfo.empty() and treated like no info.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item "Station One" with stream title "Song A" gives "Station One", a blank
            // line, then "Song A"; an empty stream title leaves just the item title.
            trackInfoTitle = info.getTitle().length() > 0
                    ? item.title + newline + newline + info.getTitle() : item.title;
            // Five lines: online or offline status, current and unique listeners, peak, maximum,
            // then bitrate.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            // Without info only the item title shows, and the stream-status section stays hidden.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked, so those sections stay hidden in this dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel, so it must check which button was pressed.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helper Methods
    ///////////////////////////////////////////////////////////////////////////

    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // Stores the request first so onActivityResult can continue it after the settings screen
        // closes.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // directly.
                                intent.setData(Uri.parse("package:com.mivorio.dev889414.app1043743"));
                                // Request code 50 is the one onActivityResult checks.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, and any other button, drops the request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRefreshMenu() {
        // Expanding the action view shows the refresh animation; without a menu item the request
        // is stored in progressWhenReady instead.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        // Also clears progressWhenReady, so a later menu does not start an animation that has
        // already ended.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updateTrackList() {
        // The first call creates the adapter with this activity as item-click, context-menu and
        // general listener; later calls just swap its list.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio264886));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Returns to the row saved by savePlaybackState, or row 0 if none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play waits until both a list and a service exist; onServiceConnected covers the
        // case where the service arrives later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND another list).
                // Example: service paused on this same list → no restart; paused on another list →
                // this list plays.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track started, so it is tried only once.
                autoPlayTrack = -1;
            } else {
                // Nothing is pending: leave the service alone.
                if (!resumePending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            resumePending = false;
        }
    }

    private void playTrack(int itemIndex) {
        // The index is set even when playback cannot start, so the list still highlights the
        // tapped row.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Plays only if the adapter has an item at that index and the service is bound.
        if ((adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Cleared so updatePlaybackUi writes the new now-playing text into a freshly found
            // view.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // If not yet bound, bind with the same intent; onServiceConnected then refreshes
                // the controls.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Hands newList to the audio service. It first copies over the service's current track and
     * playback state, so a reloaded or re-expanded list keeps the position of what is playing. If
     * the service holds a list that is neither newList itself nor the same list as newList, the
     * method returns early and the service's list is left alone.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // When the service already holds this exact object, only the playback state is
                // copied.
                if (servicePlaylist != newList) {
                    // A service list that describes another list is left alone, and the new list
                    // is not handed over.
                    if (!servicePlaylist.isSameAs(newList)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the item being
                    // played; otherwise the item is looked up in the new list, first as an item,
                    // then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            // Example: service playing item X at index 2, and X sits at index 4 in
                            // the reloaded list, so newList's current index becomes 4.
                            if (index == -1) {
                                index = newList.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newList's current index unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Runs for both an identical and a matching list, so the new list reports the real
                // playing, paused or stopped state.
                newList.playbackState = audioService.getState();
            }
            // Also runs when the service had no list at all.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private void updatePlaybackUi() {
        // Does nothing until the service is bound and playing this list.
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is written only when no cached title view exists, so the text already
            // shown is not overwritten.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // -1 means no position and shows as "0:00".
            int currentTime = audioService.getPosition();
            setTimeText(currentTime != -1 ?
                    TimeFormatter.format(currentTime) : "0:00");
            // Starts the one-second loop only while playing and only when the time view exists.
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        // Always runs once the early return is passed, so the buttons follow the service even when
        // it has no track.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void resetProgress() {
        // This is the only place the seek bar is looked up.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startTimeBlink() {
        // Blinks until stopTimeBlink is called.
        if (blinkTicker != null) {
            blinkTicker.start();
        }
    }

    private void stopTimeBlink() {
        // Only stops when the time view is known, and always leaves it visible.
        if (blinkTicker != null && timeCurrentView != null) {
            blinkTicker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded first, so the text is saved even when the view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        // Looks the view up lazily; layouts without it just skip the text.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing this list; otherwise the play button shows.
        final boolean enable = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // isSameAs compares lists rather than object identity, so two instances of the same list
        // both count as this list.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * This list's mode, else the player's, else SEQUENTIAL; it is given to newly built and
     * expanded lists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Every loaded, expanded or directly built list starts with repeat OFF; toolbar changes are
     * kept only in the list and preferences.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // Fixed feature flags of this activity type
    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static boolean isSeekable() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Save the first visible list item, playback state and current track for possible restore.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save first visible item
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) is stored as 0 so the restore scroll has a valid row.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    // Per-activity preferences file, not the shared audio file used for shuffle
                    // and repeat.
                    ed.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // Stores the state name and the current index, which is -1 when the list
                        // has no current track.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat are stored in this named file rather than in the per-activity
        // preferences.
        return getSharedPreferences("com.mivorio.dev889414.app1043743.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int primaryDark) {
        // -1 means the swatch had no primary colour, and the controls keep their background.
        if (primary != -1) {
            toolbarColor = primary;
            // Looks up a view by the stub's id; nothing is tinted when no view with that id is
            // present.
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The dark swatch colour becomes the text colour for the controls.
        applyToolbarColor(primaryDark);
    }

    private void applyToolbarColor(int color) {
        // -1 takes the text colour from the toolbar theme; if the theme attribute is missing, the
        // previous value stays.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            toolbarTextColor = color;
        }
        // The icon colour starts from the text colour and becomes the theme's accent when a
        // toolbar theme exists.
        toolbarIconColor = toolbarTextColor;
        int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarTextColor);
        }

        // The play, pause and stop images and both text views are all tinted with the text colour.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }

        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks run in order, and each failure shows its own toast: storage mounted, playlist
     * present, valid item, not a live stream, and phone hardware for ringtones. Only then does
     * SetRingtoneService start.
     */
    private void setAsSound(int itemIndex, int type) {

        // Uses the external-storage state, not the permission, so it fails while storage is
        // unmounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            (Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)),
                    Toast.LENGTH_LONG)).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Invalid indices become null and report the unreadable-item error.
        AudioItem audioItem = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no file to copy, so it cannot become a sound.
        if (audioItem.source.isLive()) {
            (Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            soundTypeName(type)),
                    Toast.LENGTH_LONG)).show();
        } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
            (Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)).show();
        } else {
            // The item, its folder and the RingtoneManager type are passed; the result comes back
            // as a broadcast to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                // Any other type throws, so callers must pass one of the three types.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private boolean isNewTrackHtml(String html) {
        // A null URI is never new, so such an item gets empty stream info.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCachedFileExisting(String path) {
        // True only with a bound cache service and a non-empty name whose resolved cache path
        // exists as a file.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    private boolean canWriteSettings() {
        // Before Android M apps needed no runtime write-settings grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts exist, adds the URI for remote
     * items, and wraps the result in the listening_to text.
     */
    private String describeTrack(AudioItem item) {

        String trackName = "";
        // A null item still returns the listening_to text with an empty name.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Example: artist "Band" and year "2001" without an album give "T (Band, 2001)";
                // only a year gives "T (2001)".
                if (haveAlbum || haveArtist || haveYear) {
                    trackName = title + " (";
                    if (haveAlbum) {
                        trackName += album;
                        if (haveArtist) trackName += ", " + artist;
                        if (haveYear) trackName += ", " + year;
                    } else if (haveArtist) {
                        trackName += artist;
                        if (haveYear) trackName += ", " + year;
                    } else if (haveYear) {
                        trackName = trackName + year;
                    }
                    trackName += ")";
                } else {
                    trackName = title;
                }
                // Remote items add a space and their URI after the name.
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                // Without a title the URI is used alone, even for items that are not remote.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        // Always wrapped, so the result is non-empty whenever the string resource is.
        trackName = getString(R.string.listening_to, trackName);
        return trackName;
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the network rules
     * and the player: pins or unpins downloaded files, queues downloads, and marks playing, paused
     * or stopped entries.
     */
    final class TrackCacheTask extends AsyncTask<Object, Object, Object> {

        Radio264886 activity;

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean updated = (Boolean) result;
            // The list is redrawn only when some entry changed and the task was not cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {

            boolean updated = false;

            // Needs both a list and a bound cache service; otherwise nothing changes.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Both network checks are read once before the loop, so the rules stay fixed for
                // the whole pass.
                boolean onWifi = NetworkUtils.isCacheAllowed();
                boolean allowDownload = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {

                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another list, the empty item is used so no row counts as current.
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    AudioCacheService service = activity.audioCacheService;

                    // Checks cancellation before each item so onStop can stop a long pass.
                    for (int i = 0, size = activity.playlist.size(); i < size; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {

                            String uri = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only items that already have a cache entry have their pinning and
                            // state changed.
                            if (service.hasCacheEntry(uri)) {

                                CacheItem cacheItem = service.getCacheItem(uri);

                                // A pinned entry stays pinned only while caching is allowed and
                                // its file exists; otherwise unpinning lets cache cleanup remove
                                // it.
                                if (cacheItem.pinned) {
                                    if (!(onWifi && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        // Allow cache cleanup to delete this item
                                        service.setPinned(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry is pinned when caching is allowed and the
                                    // file exists, and is reset to NONE otherwise.
                                    if (onWifi && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        service.setPinned(uri, true);
                                    } else {
                                        service.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Read from the entry fetched above, so changes made earlier in
                                // this pass are not seen here.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading when downloads are allowed and
                                // the item is a downloadable non-live track.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        service.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    // An entry still marked playing or streaming that is not the
                                    // current item is changed to STOPPED.
                                    service.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }

                            }

                            // For the item being played, update the cache item state
                            if (samePlaylist && isCurrentItem) {
                                // The current item's state follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged when
                                // stopped.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        service.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    service.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }

                        }

                    }

                } else { // No audio service; update all items

                    // Without an audio service only pinning and downloaded-state rules apply;
                    // queued and playing states are left alone.
                    AudioCacheService service = activity.audioCacheService;

                    for (int i = 0, size = activity.playlist.size(); i < size; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {

                            String uri = item.uri;

                            if (service.hasCacheEntry(uri)) {

                                CacheItem cacheItem = service.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    // An entry whose file exists while caching is allowed stays
                                    // pinned and is not counted as a change.
                                    if (onWifi && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Allow cache cleanup to delete this item
                                    service.setPinned(uri, false);
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    // Entries that are neither pinned nor downloaded are skipped.
                                    continue;
                                } else {
                                    // Same pin-or-reset rule as the branch with a service.
                                    if (onWifi && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        service.setPinned(uri, true);
                                    } else {
                                        service.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after one of the changes above, so each such entry
                                // marks the pass as updated.
                                updated = true;

                            }
                        }

                    }

                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed for onPostExecute, which unboxes it.
            return Boolean.valueOf(updated);
        }

    }
}
