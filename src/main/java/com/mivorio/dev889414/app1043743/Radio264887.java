/*
 * Runs a radio playlist screen: it shows a playlist in a RecyclerView with play, pause and stop
 * controls, and drives playback by sending intents to a bound AudioService. Playback state comes
 * back as local broadcasts to AudioServiceReceiver, which updates the title, elapsed time, buttons
 * and list rows. The playlist is either built at once from resource arrays in onCreate or, when
 * expandable, loaded and expanded by Radio264887_PlaylistManager, whose result arrives as a
 * broadcast and is read from that manager's static last-playlist slot. onStart binds the service
 * and registers the receivers, and onStop saves, unbinds and unregisters, so the two must stay
 * paired. Context menu entries carry an action in their group id and a row index in their item id:
 * ringtone actions go through a write-settings, then storage, permission chain before
 * SetRingtoneService, and track info is fetched by a task started when progress dialog 3 is
 * prepared and then shown in dialog 2.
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

public class Radio264887 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the "material" parent can be reached.
     */
    private static MivorioActivity.ActivityState sActivityHelper = new MivorioActivity.ActivityState();
    private static boolean restartEnabled = true;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; it can be null
     * before binding completes, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by cacheConnection; audioCacheService below is the object that
     * connection hands over.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass over the cache entries; onStop cancels it and drops the reference so no
     * result is applied to a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * True when the playlist is produced by the playlist manager (load or expand) instead of being
     * built in onCreate; it decides whether onRestart reloads and onStop saves, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; onServiceConnected
     * and refreshPlaylistView clear it after acting so the play happens once.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, marking a
     * configuration change in progress.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was requested while the refresh menu item did not exist
     * yet; onCreateOptionsMenu replays the request, and it is saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) should be shown; it is saved across recreation so
     * onPrepareDialog can refill the restored dialog, and both of that dialog's close paths reset
     * it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheController cacheBinding;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not loaded yet. onCreate fills it from AppNameResolver.
     */
    int accentColor = -1;
    /**
     * Row action (menu group 1, 2 or 3) and playlist index remembered while a permission dialog,
     * runtime permission request or the system settings screen is open; -1 in either means nothing
     * is pending, and each outcome resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * One Toast, created on the first showToast call and reused for later messages.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * currentColor and toolbarTint are the colours applied to the playback controls;
     * applyToolbarColor recomputes both from the toolbar theme or from the colour handed in.
     */
    private int currentColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * serviceBound is true once playerConnection has connected; serviceStarting is true from the
     * bindService call onward, so onStart does not bind twice while a connection is still pending
     * and onStop unbinds even when the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate both the context menu entries and their handlers; a handler whose flag is
     * false still consumes the click but does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * StatusText and compared with the no_track string to decide whether the title may be cleared.
     */
    private String statusText;
    /**
     * Flipped by the blink runnable on every run, so the elapsed-time view alternates between
     * visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so it posts to that thread's looper; task callbacks use it to
     * defer dialog and toast work.
     */
    private final Handler handler = new Handler();
    /**
     * Started when playback of this playlist is paused and stopped on any other state; each run it
     * makes toggles the elapsed-time view.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Shows the view when the flag is set and hides it otherwise, then flips the flag,
                // so successive runs alternate.
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Rotation of the default display, read once in onCreate; -1 means no display was available.
     */
    private int displayRotation = -1;
    /**
     * Row index from the AutoPlayTrack intent extra; -1 means none. It is consumed once, by
     * onServiceConnected or refreshPlaylistView, whichever finds both playlist and service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Contents of the track info dialog: filled by the info callbacks or showTrackInfoDialog, read
     * by onPrepareDialog, and saved in the instance state so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved as
     * GettingTrackInfo so a recreated activity can restart the fetch when that dialog is prepared
     * again.
     */
    AudioItem pendingTrackItem;

    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by the callbacks when it finishes.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the live stream whose metadata lookup last returned nothing; TrackResolveCallback
     * writes it and isNewHtml reads it, so a second request for the same stream skips the lookup.
     * Volatile because callback threads write it.
     */
    volatile String lastBadHtml;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef points at the
            // AudioService instance; the reference can be null, which the later checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Redraws the controls first so they match whatever the service is already doing
            // before the playlist is reconciled below.
            updatePlaybackUi();
            // A paused session on this playlist makes the elapsed time blink, the same cue
            // AudioServiceReceiver gives when it receives the Paused state.
            if (audioService != null && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Reconciles the two playlists: an empty service gets this screen's playlist; a
            // matching service playlist replaces ours so both share one object, including its
            // current index and state; a different, non-empty service playlist is left untouched.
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
                    // The adapter is pointed at the service's copy too, so row highlighting
                    // follows the object the service actually advances.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Runs after reconciliation so the play request uses the settled playlist; an
                // explicit AutoPlayTrack wins over the generic request for track 0, and both
                // requests are cleared so the play happens once.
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
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service reference comes from the same ServiceBinder form as the player's; the
            // cache file is selected first, then the activity-specific file name is passed to
            // mergeAndDeleteCache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache(
                    "Radio264887_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Both the flag and the controller reference are dropped when the cache service goes
            // away.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Second step of the ringtone chain, entered once WRITE_SETTINGS is available. type is the
     * menu group (1 ringtone, 2 notification, 3 alarm) and item the row index; both are stored
     * first so a permission result arriving later can still find them. Example: type 3, item 5
     * with storage already granted calls setAsRingtoneType(5, 4) and clears the pending pair.
     */
    private void startSetAudioWithPermission(final int type, final int item) {
        pendingPermissionType = type;
        pendingPermissionTrack = item;

        // The storage permission is checked on every call; only a grant reaches the work branch at
        // the bottom.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for an explanation, a dialog comes first and the real request
            // is only made from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // DialogInterface.BUTTON_NEGATIVE is -2 and BUTTON_POSITIVE is -1;
                                // OK requests the permission with the menu type as request code so
                                // onRequestPermissionsResult can map it back, and Cancel, other
                                // buttons or dismissal clear the pending pair.
                                switch (which) {
                                    case -2:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    case -1:
                                        ActivityCompat.requestPermissions(
                                                Radio264887.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed: the request goes straight out, again with the menu type
                // as request code.
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Menu type 3 (alarm) becomes ringtone type 4 here; setAsRingtoneType and
            // getRingtoneTypeName accept 1, 2 and 4.
            switch (type) {
                case 1:
                    setAsRingtoneType(item, 1);
                    break;
                case 2:
                    setAsRingtoneType(item, 2);
                    break;
                case 3:
                    setAsRingtoneType(item, 4);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The same click listener serves both buttons, telling them apart by the which argument; the
     * cancel listener handles back-press and outside-touch dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * First step of the ringtone chain when the app may not modify system settings. The pair is
     * stored before the dialog so the result in onActivityResult can resume; OK opens the
     * platform's write-settings screen for this package with request code 50, and the other
     * outcomes clear the pair.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case -1:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.mivorio.dev889414.app1043743"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen started above; the result code is ignored
        // because the grant is re-checked directly with canWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Resumes at the storage-permission step only when both halves of the pending pair
                // are still set; a denial clears them.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    startSetAudioWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Delegates to the shared static helper with the fixed "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isReachable(this, "material");
    }

    /**
     * Ticks the elapsed-time display once a second. It reschedules itself only while the service
     * reports playing, so the ticking ends by itself on pause or stop; a position of -1 is shown
     * as 0:00, and the seek bar, when present, also receives that position.
     */
    private Runnable updateTimeRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // Example: a position of 65000 is passed to TimeFormatter.format for the
                    // label, while -1 bypasses the formatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The next tick is queued on the seek bar's message queue when a seek bar
                    // exists, otherwise on the time view's.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateTimeRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(updateTimeRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up lazily and caches it, so a layout without the time view is a silent no-op.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is recorded before the view lookup, so saved state and the no_track comparisons
     * stay correct even when the layout has no title view.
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
     * Builds a row's menu. Group ids encode the action (1 ringtone, 2 notification sound, 3 alarm,
     * 4 share, 6 track info) and the item id carries the row index, which onContextItemSelected
     * decodes. An invalid index produces an empty menu; a null item still gets a header but no
     * info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemPosition, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony radio; devices reporting PHONE_TYPE_NONE
            // never see it.
            if (ringtoneAllowed && this.isPhoneAvailable()) {
                contextMenu.add(1, itemPosition, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(2, itemPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3, itemPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, itemPosition, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Starts SetRingtoneService for one row after checks in this order: external storage mounted,
     * a playlist exists, the row resolves to an item, the item is not a live stream, and a
     * telephony radio exists when ringtoneType is 1. Each failed check shows a long toast instead;
     * ringtoneType is 1, 2 or 4.
     */
    private void setAsRingtoneType(int itemPosition, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        String message;
        // Storage is checked first because both the success path and the storage error message
        // need it; the error text names the sound type through getRingtoneTypeName.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }

                if (item != null) {
                    // Live streams have no fixed file to copy, so they are refused with a
                    // type-specific message.
                    if (item.source.isLive()) {
                        message = this.getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's asset folder and the
                        // numeric type; its outcome comes back as a RINGTONE_SET or ERROR
                        // broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    message = this.getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                message = this.getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            message = this.getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264887_activity_title);

        ViewStub vs;
        // The controls layout is inflated into the music_controls stub; NO_ID lets the inflated
        // root keep its own id, and a failed inflation hides the stub.
        vs = findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(ViewStub.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after inflation because they live inside the inflated
        // controls; each one's clicks go to onClick.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The recycler view is assumed present; setHasFixedSize lets it skip relayout of the view
        // itself when adapter contents change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get accent color
        if (accentColor == -1) {
            accentColor = AppNameResolver.getAppNameResId(this);
        }

        // Recreate UI state
        boolean layoutIsDirty = false;
        // Restores the UI state written by onSaveInstanceState; every key here must match that
        // method's spelling exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info fetch marks the layout dirty, which below makes an expandable
            // playlist load with a maximum age of 0.
            if (pendingTrackItem != null) {
                layoutIsDirty = true;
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
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for arguments
        Intent intent = getIntent();
        if (intent != null) {
            // Remembered until both a playlist and the service are available; the fromNotification
            // read has no effect on state.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so only an explicit AutoPlayTrack can start playback
        // automatically.
        pendingAutoPlay = false;

        // Create a playlist if we're not already loading one
        if (!Radio264887_PlaylistManager.isLoading(this)) {
            // This branch runs only when the manager is not already loading, which avoids a second
            // load after recreation.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264887_track_types,
                    R.array.Radio264887_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age passed to the manager: 0 when the info dialog is showing or a fetch
                // was pending, otherwise 86400000 ms, that is 24 hours.
                loadPlaylist(showingTrackInfo || layoutIsDirty ? 0 : 86400000);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with no manager round-trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264887/radio_playlist_1043743_889414_264887";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio264887_track_files,
                        R.array.Radio264887_track_titles,
                        R.array.Radio264887_track_descriptions,
                        R.array.Radio264887_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // On a first creation neither a playlist nor a service exists yet, so
                // getPlaylistMode yields SEQUENTIAL here.
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading: no new request is sent and the playlist arrives
            // later via PLAYLIST_LOADED. On a fresh start the expandable flag is recomputed,
            // otherwise the restored value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Radio264887_track_types,
                                R.array.Radio264887_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress is shown by starting the refresh animation, which
            // may be deferred until the menu exists.
            if (Radio264887_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can be null, in which case displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for theme-derived colours; onToolbarSwatchReady later reapplies with a concrete
        // colour.
        applyToolbarColor(-1);
    }

    /**
     * WRITE_SETTINGS became a special user-granted permission at API 23; earlier versions grant it
     * at install, so the method reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Asks the manager service to write the playlist to Radio264887_playlist.json. The intent
     * carries only the file name; the playlist itself is handed over through the manager's static
     * setLastPlaylist, so that call must happen before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev889414.app1043743.Radio264887.PlaylistManager.action.SAVE", null,
                this, Radio264887_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME",
                "Radio264887_playlist.json");
        Radio264887_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Picks the controls' colour and tints play, pause, stop, the title and the elapsed time with
     * it. -1 derives the colour from the toolbar theme's text colour; if that theme attribute
     * resolves to 0, currentColor keeps its previous value.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils
                    .resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                currentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            currentColor = color;
        }

        // toolbarTint starts as currentColor and is replaced by the theme's accent colour when a
        // toolbar theme exists, with currentColor passed as the fallback.
        toolbarTint = currentColor;

        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), currentColor);
        }

        // SRC_IN replaces each icon's opaque pixels with currentColor while keeping its shape.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }

        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while info is fetched; both are
     * managed dialogs, so onPrepareDialog runs before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated anew each time the dialog is created; the view is kept in a field so
                // onPrepareDialog and onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                // Both the OK button and cancellation clear showingTrackInfo, so a closed dialog
                // is not rebuilt after recreation.
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, forgets the pending item and
                // removes the dialog, so the next showDialog(3) builds a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface cancelledDialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each show of a managed dialog, including the automatic re-show after recreation.
     * For dialog 2 it copies the trackInfo fields into the view; for dialog 3 it starts the info
     * fetch, so showing the progress dialog is what starts the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A null or empty title shows the track_has_no_title text instead of a blank
                    // line.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView data = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text only when its string is non-empty, and hides all
                // three otherwise.
                boolean visible = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (visible) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (data != null) {
                        data.setText(trackInfoArtist);
                        data.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                data = trackInfoView.findViewById(R.id.album_text);
                visible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (visible) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (data != null) {
                        data.setText(trackInfoAlbum);
                        data.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                data = trackInfoView.findViewById(R.id.year_text);
                visible = trackInfoYear != null && trackInfoYear.length() > 0;
                if (visible) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (data != null) {
                        data.setText(trackInfoYear);
                        data.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                data = trackInfoView.findViewById(R.id.shoutcast_text);
                visible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (visible) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (data != null) {
                        data.setText(trackInfoShoutcast);
                        data.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                data = trackInfoView.findViewById(R.id.description_text);
                visible = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (visible) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (data != null) {
                        data.setText(trackInfoDescription);
                        data.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only when a description is shown.
                        final ScrollView scrollview = trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollview != null) {
                            // Posted so the scroll happens after the new text has been laid out;
                            // scrolling earlier would have no content height to move into.
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Read into a local because the callbacks and error paths below can clear the field.
            AudioItem track = pendingTrackItem;
            if (track != null) {
                if (track.source.isLive()) {
                    // A live stream gets a network lookup unless its URI is the one whose lookup
                    // last failed; in that case the dialog opens at once with empty stream info.
                    if (isNewHtml(track.uri)) {
                        pendingTrackItem = track;
                        TrackResolveCallback callback = new TrackResolveCallback(this, track);
                        MediaRequest request = new MediaRequest(callback);
                        trackInfoTask = request;
                        request.execute(new String[]{track.uri});
                    } else {
                        // StreamInfo.empty() makes showTrackInfoDialog use only the item's own
                        // title and description.
                        showTrackInfoDialog(track, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = track;
                    TrackInfoCallback callback = new TrackInfoCallback(this, track);
                    // Non-live items are read locally for assets or remotely otherwise; both
                    // report to TrackInfoCallback.
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String filename = track.uri;
                            // A non-empty playlist folder prefixes the asset name, for example
                            // folder "Radio264887" and URI "a.mp3" open "Radio264887/a.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            task.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            // When the asset cannot be opened the fetch state is cleared and the
                            // error runnable is posted, which closes the progress dialog and shows
                            // a toast.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler
                                        .post(new TrackInfoErrorRunnable(this, track));
                            }
                        }
                    } else {
                        // Any other non-live item is looked up by its URI in the background.
                        RemoteInfoTask task = new RemoteInfoTask(
                                callback);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else if (handler != null) {
                // With nothing to fetch, for example after a recreation without a pending item,
                // the progress dialog is removed through a posted runnable, so removal happens
                // after the current show completes.
                handler.post(new ClearTrackInfoRunnable(this));
            }
        }
    }

    /**
     * False for null and for the URI of the last failed lookup, so a stream is looked up again
     * only after a different stream has been tried or the last lookup succeeded. Example: after
     * "a" fails, isNewHtml("a") is false and isNewHtml("b") is true.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Decodes the row menu built in onCreateItemContextMenu: the group id picks the action and the
     * item id is the row index. Recognised groups always return true, even when a flag or null
     * check blocks the action; other groups, and an item id of -1, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // The ringtone chain is write settings first (if not yet allowed), then storage
                // permission, then SetRingtoneService; the group number travels along as the
                // pending type.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            startSetAudioWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            startSetAudioWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            startSetAudioWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                // The share text comes from buildNowPlayingText, falling back to listening_to with
                // the app name, and is sent as a plain-text SEND intent; missing playlist or item
                // produce a long toast instead.
                case 4: {
                    Intent intent = null;
                    if (shareAllowed) {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(position);
                            if (item != null) {
                                String titleArtist = buildNowPlayingText(item);
                                if (titleArtist.length() == 0) {
                                    titleArtist = getString(R.string.listening_to,
                                            AppNameResolver.resolve(this, accentColor));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", titleArtist);
                            } else {
                                int stringId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int stringId = R.string.error_no_playlist;
                            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
                // Stores the item and shows progress dialog 3; onPrepareDialog then starts the
                // fetch for it.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            item.source.isLive();
                            this.pendingTrackItem = item;
                            this.showDialog(3);
                        }
                    }
                    return true;
                // Group 11 downloads a track and plays it when done, only for downloadable
                // non-live items. A PLAY intent for AudioService, carrying the row index, player
                // type 3, playlist id, manager prefix, title and a reload intent, is wrapped in a
                // PendingIntent and handed to the cache service as the completion action.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // two downloads with similar intents are not merged into one
                            // PendingIntent by the system.
                            int startDownloadId = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = item.title;

                            Intent startIntent = new Intent(
                                    "com.mivorio.dev889414.app1043743.audio.action.PLAY", null, this,
                                    AudioService.class);
                            startIntent.putExtra(
                                    "com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", position);
                            startIntent.putExtra(
                                    "com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                startIntent.putExtra(
                                        "com.mivorio.dev889414.app1043743.extra.PLAYLIST_ID",
                                        playlist.id);
                            }

                            startIntent.putExtra("com.mivorio.dev889414.app1043743"
                                    + ".extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio264887_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra(
                                        "com.mivorio.dev889414.app1043743.extra.TITLE", title);
                            }

                            // Embeds a PendingIntent that reloads the playlist file through the
                            // manager, so the play request can rebuild the playlist when the
                            // service receives it.
                            Intent loadIntent = Radio264887_PlaylistManager
                            .createLoadIntent(this, "Radio264887_playlist.json");
                            startIntent.putExtra("com.mivorio.dev889414"
                                            + ".app1043743.extra.PLAYLIST_LOAD_INTENT", PendingIntent
                                    .getService(this, IdGenerator.next(), loadIntent, 0));
                            // Flags 0 keep the platform's default behaviour for these
                            // PendingIntents.
                            int startDownloadIntentFlags = 0;
                            PendingIntent startDownloadIntent = PendingIntent.getService(this,
                                    startDownloadId, startIntent, startDownloadIntentFlags);
                            // A bound cache service is called directly; otherwise the same
                            // download is requested by a DOWNLOAD intent with AUTOPLAY set and the
                            // PendingIntent attached.
                            if (startDownloadIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(item.uri, false, true,
                                            startDownloadIntent);
                                } else {
                                    boolean autoPlay = true;
                                    Intent intent = new Intent(
                                            "com.mivorio.dev889414.app1043743"
                                                    + ".AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev889414.app1043743.extra.FROM_URI",
                                            item.uri);
                                    intent.putExtra(
                                            "com.mivorio.dev889414.app1043743.extra.AUTOPLAY",
                                            autoPlay);
                                    intent.putExtra(
                                            "com.mivorio.dev889414.app1043743"
                                                    + ".extra.AUTOPLAY_INTENT",
                                            startDownloadIntent);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                int stringId = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                // Group 12 downloads without autoplay, calling the bound cache service directly or
                // falling back to a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri);
                                return true;
                            }

                            Intent intent = new Intent(
                                    "com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY",
                                    false);
                            this.startService(intent);
                        }
                    }
                    return true;
                // Cancelling a download needs the bound cache service; without it the selection
                // does nothing.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    this.playTrack(position);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service is playing, so a menu opened on another row cannot stop
                // unrelated playback.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());
                        this.startService(intent);
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist
                            .isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                        this.startService(intent);
                    }
                    return true;
                // Group 18 resets the row's progress: for the current track of this playlist it
                // also resets the service position; otherwise only the cache's stored progress for
                // that URI is set to 0. The list is redrawn only when something was reset.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean serviceSynced = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPosition();
                            if (this.audioCacheService != null) {
                                String filename = this.playlist.getUri(position);
                                this.audioCacheService.updateProgress(filename, 0);
                            }
                            serviceSynced = true;
                        } else if (this.audioCacheService != null) {
                            String filename = this.playlist.getUri(position);
                            this.audioCacheService.updateProgress(filename, 0);
                            serviceSynced = true;
                        }

                        if (serviceSynced) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Group 19 deletes the row's cached file, directly through the bound cache service
                // or by a DELETE intent to AudioCacheService.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(item.uri);
                                return true;
                            }

                            Intent intent = new Intent(
                                    "com.mivorio.dev889414.app1043743.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI",
                                    item.uri);
                            this.startService(intent);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264887_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any info fetch so its callback does not act on a dead activity; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scroll position and playlist state on every pause, since the process may be killed
     * without further callbacks; the retaining flag ends with the configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on return; the manager's stored status decides
     * whether to re-expand or reload the saved file with a maximum age of 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio264887_PlaylistManager
                    .readStatus(this);
            // Any other status leaves the current playlist as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks the configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back, using the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollerView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollerView != null) {
                trackInfoScrollY = scrollerView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState
                .putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service and registers the three local receivers; onStop undoes each of
     * these.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player mode is re-read on every start, so changes made elsewhere apply when the
        // screen returns.
        playerType = PodcastPreferences
                .getPlayerMode(this);
        // serviceStarting blocks a second bind while the first is still connecting; playTrack uses
        // the same flag.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent(
                    "com.mivorio.dev889414.app1043743.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
            // Flag 1 is Context.BIND_AUTO_CREATE, which creates the service if it is not running;
            // the START action and player type 3 travel in the bind intent.
            bindService(intent, playerConnection, 1);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so each start/stop pair registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev889414.app1043743.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager
                        .registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager
                        .registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev889414"
                    + ".app1043743.Radio264887.PlaylistManager"
                    + ".broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev889414.app1043743.Radio264887.PlaylistManager"
                            + ".broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev889414.app1043743.Radio264887.PlaylistManager"
                            + ".broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev889414.app1043743.Radio264887.PlaylistManager"
                            + ".broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev889414.app1043743.Radio264887"
                    + ".PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver
                    = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager
                        .registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws from the current service reference; onServiceConnected repeats this once binding
        // completes.
        updatePlaybackUi();
    }

    /**
     * Mirror of onStart: saves an expandable playlist unless a save is already running, cancels
     * the cache pass, unbinds, unregisters receivers, and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio264887_PlaylistManager
                .isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is needed whenever bindService was called, even if the connection never
        // completed.
        if (serviceBound || serviceStarting) {
            Radio264887.this.unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
            broadcastManager
                    .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // updatePlaybackUi rewrites the title only while trackTitleView is null, so clearing it
        // here makes the next update refresh the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 as background means no swatch colour, leaving the controls background unchanged; the
     * title colour is passed on, and -1 there makes applyToolbarColor use the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(
                    R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleTextColor);
    }

    /**
     * Reconciles cache entries with the files on disk and the service's playback state on a worker
     * thread, returning whether anything changed so onPostExecute can redraw the list. Without a
     * bound player only the file checks run.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264887 activity;

        /**
         * Rules per entry: pinned entries whose file is missing, or when caching is not allowed,
         * are unpinned; DOWNLOADED entries become pinned if the file exists and reset to NONE
         * otherwise; QUEUED entries start downloading when downloads are allowed; PLAYING or
         * STREAMING entries that are not the current track become STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean precache = NetworkUtils.isCacheAllowed();
                boolean downloadOnWifiOnly = NetworkUtils.isDownloadAllowed();
                // With a bound player the current item is known, so playback states can be
                // corrected as well as file states.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // comparison item and the current-track branch below is skipped because
                    // playingThisPlaylist is false.
                    AudioItem item = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    boolean available;
                    for (int i = 0; i < count; ++i) {
                        // Checked on every row so a cancel from onStop ends the pass promptly.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String location = listItem.uri;
                            boolean isItem = listItem.isSameAs(item);
                            CacheItem cacheItem;
                            String fileName;
                            // Rows with no cache entry skip the file checks but can still receive
                            // the current track's playback state below.
                            if (activity.audioCacheService.hasCacheEntry(location)) {
                                cacheItem = activity.audioCacheService.getCacheItem(location);
                                // Example: a pinned entry whose file name resolves to a missing
                                // file, or any pinned entry while caching is not allowed, is
                                // unpinned and the pass reports a change.
                                if (cacheItem.pinned) {
                                    available = false;
                                    if (precache && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem
                                            .fileName.length() > 0) {
                                        fileName = activity.audioCacheService
                                                .getCachePath(cacheItem.fileName);
                                        if ((new File(fileName)).exists()) {
                                            available = true;
                                        }
                                    }

                                    if (!available) {
                                        activity.audioCacheService.setPinned(location, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry always counts as a change: it is either
                                    // pinned or reset to NONE.
                                    available = false;
                                    if (precache && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem
                                            .fileName.length() > 0) {
                                        fileName = activity.audioCacheService
                                                .getCachePath(cacheItem.fileName);
                                        if ((new File(fileName)).exists()) {
                                            available = true;
                                        }
                                    }

                                    if (available) {
                                        activity.audioCacheService.setPinned(location, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(location,
                                                CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadOnWifiOnly && state == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.source.isLive()) {
                                        activity.audioCacheService.download(listItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a row that is no longer
                                    // the current track of the played playlist is downgraded to
                                    // STOPPED.
                                    if (!playingThisPlaylist || !isItem) {
                                        activity.audioCacheService.updateStatus(location,
                                                CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while paused; a stopped service leaves its mark
                            // unchanged.
                            if (playingThisPlaylist && isItem) {
                                if (activity.audioService
                                        .isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.updateStatus(
                                                location, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.updateStatus(
                                                location, CacheItem.CacheState.PLAYING);
                                    }

                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(
                                            location, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run, following the same
                    // pinned and DOWNLOADED rules.
                    int count = activity.playlist.size();
                    boolean available;
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            if (activity.audioCacheService.hasCacheEntry(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(
                                        location);
                                String fileName;
                                if (cacheItem.pinned) {
                                    available = false;
                                    if (precache && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem
                                            .fileName.length() > 0) {
                                        fileName = activity.audioCacheService
                                                .getCachePath(cacheItem.fileName);
                                        if ((new File(fileName)).exists()) {
                                            available = true;
                                        }
                                    }

                                    if (!available) {
                                        activity.audioCacheService.setPinned(location, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    available = false;
                                    if (precache && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem
                                            .fileName.length() > 0) {
                                        fileName = activity.audioCacheService
                                                .getCachePath(cacheItem.fileName);
                                        if ((new File(fileName)).exists()) {
                                            available = true;
                                        }
                                    }

                                    if (available) {
                                        activity.audioCacheService.setPinned(location, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(location,
                                                CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return cacheChanged;
        }

        /**
         * The list is redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets progressRunning
     * so onCreateOptionsMenu starts the animation once the item appears.
     */
    private void startRefreshAnimation() {
        boolean needNotify = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needNotify = false;
        }

        progressRunning = needNotify;
    }

    /**
     * Also clears progressRunning, so a later menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    /**
     * Does nothing unless the service is bound and holds this screen's playlist. With a track it
     * shows the position and starts the one-second ticker while playing; without one it shows
     * 0:00; the play/pause buttons follow the playing state in both cases.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is pulled from the service only when the title view is not cached yet;
                // playTrack and onStop clear the cache to force this.
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(updateTimeRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAge milliseconds; success
     * arrives as PLAYLIST_LOADED and failure as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev889414.app1043743.Radio264887.PlaylistManager.action.LOAD", null,
                this, Radio264887_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME",
                "Radio264887_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The configured but track-less playlist (path, modes, owner class) is seeded
     * through setLastPlaylist before the service starts; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev889414.app1043743.Radio264887.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264887_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264887/radio_playlist_1043743_889414_264887";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio264887_PlaylistManager.setLastPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264887_track_files);
        expandIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264887_track_titles);
        expandIntent
                .putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio264887_track_descriptions);
        expandIntent
                .putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio264887_track_types);
        expandIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME",
                "Radio264887_playlist.json");
        expandIntent.putExtra(
                "com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist later. It then restores
     * the scroll position saved in "listIndex" and, if a play request is pending and both playlist
     * and service exist, starts that track.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio264887));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        if (playlist != null && audioService != null) {
            int track;
            if (autoPlayTrack >= 0) {
                track = autoPlayTrack;
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                // && binds tighter than ||, so the track starts when the service is stopped, or
                // paused on a different playlist; playback of this playlist, running or paused, is
                // never interrupted. Example: paused on this playlist, no play; paused on another,
                // play.
                if (audioService.isStopped()
                        || audioService.isPaused() && !samePlaylist) {
                    playTrack(track);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else {
                // Without any auto-play request nothing more happens.
                if (!pendingAutoPlay) {
                    return;
                }

                track = 0;
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused() && !samePlaylist) {
                    playTrack(track);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Selects the row in the local playlist, hands the playlist to the service and sends it a play
     * action with the row index. Nothing is sent when the adapter has no item at that position or
     * no service is bound yet.
     */
    private void playTrack(int itemPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(itemPosition) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", itemPosition);
            startService(intent);

            // Clearing the cached title view makes the next updatePlaybackUi pull the new title
            // from the service.
            trackTitleView = null;

            // If the binding was lost, the play intent itself is used to bind again and the UI
            // refreshes when it connects; otherwise it is refreshed right away.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE as enum names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev889414.app1043743.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which can be a
     * different object, then stores it and shows the toast if one is given.
     */
    private void setPlaylistShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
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

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // commit writes synchronously, so the stored mode is on disk before the toast
                // appears.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Same pattern for repeat mode, except the service is updated through its own setter.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single Toast is created lazily, given the
     * new text and shown.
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

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncPlaylistService(Playlist newPlaylist) {
        // If the service's playlist is a different object that is not isSameAs the new one,
        // nothing is handed over. For a matching one, the current index is kept when it still
        // points at the service's current item; otherwise that item is looked up in the new
        // playlist, first as an item and then by URI. A service without a playlist receives the
        // new one directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Example: the service reports index -1 but is playing an item found at
                    // position 2 of the new playlist, so the new playlist becomes current at 2; an
                    // index outside the playlist is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied into the new playlist so row indicators
                // stay correct after the swap.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Takes the mode from the local playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the scroll position and the playlist's state and current index in this activity's own
     * preferences; nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION, such as an empty list or no fully visible row, is stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(android.app.Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // playerState and currentTrack are written only when a playlist exists;
                        // listIndex is always written.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Negative positions, such as a row already removed from the layout, are ignored.
     */
    @Override
    public final void onItemClick(int itemPosition) {
        if (itemPosition >= 0) {
            playTrack(itemPosition);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Dispatches the control buttons by view id; an unknown id does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Play resumes at the playlist's current index, or 0 when there is no
                    // playlist.
                    intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service while it plays this playlist; otherwise
                // only the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AddMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on and switches to SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                String toastMsg;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    toastMsg = this.getString(R.string.audio_shuffle_is_on);
                    this.setPlaylistShuffleMode(mode, toastMsg);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMsg = this.getString(R.string.audio_shuffle_is_off);
                    this.setPlaylistShuffleMode(mode, toastMsg);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // no playlist exists; each step shows its own toast.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                String toastMsg;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        toastMsg = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(mode, toastMsg);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        toastMsg = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(mode, toastMsg);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        toastMsg = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(mode, toastMsg);
                }
            }
        }
    }

    /**
     * Play and pause are mutually exclusive: pause appears only when playing is true and the
     * service holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlaying = false;
        if (playing) {
            showPlaying = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks only that the service holds a playlist matching this one, not that anything is
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist
                .isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the share text: the title followed by the non-empty album, artist and year in
     * parentheses, plus the URI for remote items; with no title it uses the URI alone. The result
     * is always wrapped in the listening_to format, so a null item gives that format with an empty
     * argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String base = audioItem.title;
            String album;
            String artist;
            String year;
            if (base != null && base.length() > 0) {
                album = audioItem.album;
                artist = audioItem.artist;
                year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", album "A", artist "B", empty year gives "Song (A, B)";
                // only year "1999" gives "Song (1999)"; none of the three leaves "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    base = base + " (";
                    if (hasAlbum) {
                        base = base + album;
                        if (hasArtist) {
                            base = base + ", " + artist;
                        }

                        if (hasYear) {
                            base = base + ", " + year;
                        }
                    } else if (hasArtist) {
                        base = base + artist;
                        if (hasYear) {
                            base = base + ", " + year;
                        }
                    } else if (hasYear) {
                        base = base + year;
                    }

                    base = base + ")";
                }

                // Remote items append their URI after a space, for example "Song (A) " followed by
                // the URI.
                if (audioItem.isRemote()) {
                    if (base.length() > 0) {
                        base = base + " ";
                    }

                    base = base + audioItem.uri;
                }

                nowPlaying = base;
            } else {
                // Without a title the URI is used when it is non-empty; otherwise the text stays
                // empty.
                album = audioItem.uri;
                if (album != null && album.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Defaults to true, including when no TelephonyManager is returned; only PHONE_TYPE_NONE
     * reports no phone.
     */
    private boolean isPhoneAvailable() {
        boolean available = true;
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE identifies devices without a telephony radio, such as Wi-Fi-only
        // tablets.
        if (phoneManager != null
                && phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            available = false;
        }

        return available;
    }

    /**
     * Finishes a live-stream info request. The fetch state is cleared at once so saved state
     * cannot restart it; the dialog work is posted to the activity's handler, which closes the
     * progress dialog, fills the trackInfo fields and shows dialog 2.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Compared by reference with StreamInfo.empty(), so only a real lookup result
                    // adds stream details.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        // A non-empty stream title is appended after a blank line, for example the
                        // item title, two line separators, then the stream title.
                        trackInfoTitle = info.getTitle().length() > 0 ? item.title + lineBreak
                                + lineBreak + info.getTitle() : item.title;
                        // Any non-zero status counts as online; the listener counts and bitrate
                        // follow on separate lines.
                        shoutcast = getString(info.status != 0
                                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                    + lineBreak + getString(
                                R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + lineBreak
                                    + getString(
                                R.string.metadata_peak_listeners, info.peakListeners) + lineBreak
                                    + getString(
                                R.string.metadata_max_listeners, info.maxListeners) + lineBreak
                                    + getString(
                                R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Live streams carry no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; callers translate menu type 3 to 4
     * first, so 3 and any other value throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                name = this.getString(R.string.alarm_sound);
        }

        return name;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the list menu, then keeps or removes the share and refresh items according to the
     * two flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the toolbar and given the black share icon.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    // Set share icon to be black
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is cached for the animation helpers, and a start requested earlier is
        // replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Completes through the base class's three-argument overload rather than the plain one.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The request code is the menu type passed to requestPermissions in
     * startSetAudioWithPermission, with 3 again mapped to alarm type 4. The pending pair is
     * cleared afterwards in every case, including unrelated request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults[0] == 0 is PERMISSION_GRANTED; an empty array, as when the request
                // is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    int ringtoneType = 1;
                    setAsRingtoneType(pendingPermissionTrack, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    int ringtoneType = 2;
                    setAsRingtoneType(pendingPermissionTrack, ringtoneType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    int ringtoneType = 4;
                    setAsRingtoneType(pendingPermissionTrack, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Handles the list menu. Items that leave selected false, including unknown ids and the two
     * shuffle items, are also offered to the base class, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;
        boolean selected = true;
        switch (id) {
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Share prefers the service's now-playing text, skipped when it is empty or equals the
            // no_track text, plus the URI of a remote current item; without a service track it
            // describes the local current item, and as a last resort the app name.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0
                            && !track.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track and the local playlist has a current
                    // index.
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }

                // An empty result falls back to listening_to with the app name from
                // AppNameResolver.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppNameResolver.resolve(this, accentColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                } else {
                    selected = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                } else {
                    selected = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                } else {
                    selected = false;
                }
                break;
            // The shuffle items apply the mode without a toast and then leave selected false.
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistShuffleMode(mode, null);
                selected = false;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistShuffleMode(mode, null);
                selected = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            default:
                selected = false;
        }

        // The method returns true when this class handled the item or the base class did.
        if (!selected) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * local one, a failed load triggers an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev889414.app1043743.Radio264887.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or holds one matching the old local playlist.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    playingThisPlaylist
                            = currentPlaylist == null || currentPlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the new playlist inherits the old playlist's
                // shuffle mode, or the service's, while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager publishes its result through a static slot; a null result leaves the
                // current playlist in place.
                Playlist newPlaylist = Radio264887_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Radio264887.this.syncPlaylistService(playlist);
                    Radio264887.this.refreshPlaylistView();

                    // The loaded playlist is written back through the manager right after loading.
                    savePlaylist();

                    // If the service was following the old copy it is handed the new one as well.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev889414.app1043743.Radio264887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A load that found nothing usable falls back to rebuilding from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev889414.app1043743.Radio264887.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same replacement as for a load, without the extra save because the expansion
                // request already asked the manager to save; the refresh animation stops whether
                // or not a playlist arrived.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    playingThisPlaylist
                            = currentPlaylist == null || currentPlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio264887_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Radio264887.this.syncPlaylistService(playlist);
                    Radio264887.this.refreshPlaylistView();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev889414.app1043743.Radio264887.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev889414.app1043743.Radio264887.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status name is parsed with valueOf, which throws for a name that is not a
                // PlaylistStatus constant; only an expansion error changes the UI.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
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
     * Applies the playback service's broadcasts to the controls. All of them are ignored unless
     * the service holds this screen's playlist.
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

            if ("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.mivorio.dev889414.app1043743.extra.STATE");
                intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must always
                // send a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateName);
                switch (state) {
                    // Stopped resets the seek bar and time, shows the play button, stops blinking,
                    // and clears the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // The view is forced visible because blinking may have stopped in its
                        // hidden phase.
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button right away and resets the
                    // time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    // Playing runs the full refresh, which also starts the one-second ticker.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the row indicators follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // A missing SEEK_POSITION extra is treated as 0; the seek bar moves only when it
                // has been looked up.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // An empty text becomes the no_track text. A non-empty text arriving while the
                // service is stopped blanks the title instead, unless it currently shows no_track.
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev889414.app1043743.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.mivorio.dev889414.app1043743.broadcast.ERROR"
                    .equals(action)) {
                // A service error message replaces the title; a missing message leaves it
                // unchanged.
                String error = intent.getStringExtra(
                        "com.mivorio.dev889414.app1043743.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Posted after a failed info fetch: closes the progress dialog and shows the
     * unable_to_get_track_info toast.
     */
    public static class TrackInfoErrorRunnable
            implements Runnable {
        private Radio264887 activity;
        private AudioItem pendingTrackItem;

        TrackInfoErrorRunnable(Radio264887 activity, AudioItem pendingTrackItem) {
            this.activity = activity;
            this.pendingTrackItem = pendingTrackItem;
        }

        @Override
        public final void run() {
            Radio264887 innerActivity = activity;
            if (innerActivity != null) {
                innerActivity.removeDialog(3);
                innerActivity.showToast(innerActivity.getString(
                        R.string.unable_to_get_track_info));
            }
        }
    }

    /**
     * Receives the result of an asset or remote info lookup for a non-live item.
     */
    public static final class TrackInfoCallback
            implements TrackInfoTask.Listener {
        private Radio264887 activity;
        private AudioItem pendingTrackItem;

        TrackInfoCallback(Radio264887 activity, AudioItem pendingTrackItem) {
            this.activity = activity;
            this.pendingTrackItem = pendingTrackItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo item) {
            Radio264887 activity = this.activity;
            if (activity != null) {
                // The fetch state is cleared first in both outcomes, so a later save cannot
                // restart the finished fetch.
                activity.trackInfoTask = null;
                activity.pendingTrackItem = null;
                // A null result reports the failure through the posted error runnable; otherwise
                // the tag fields fill the dialog, with the description from the item itself and
                // the stream section empty.
                if (item == null) {
                    if (activity.handler != null) {
                        activity.handler
                                .post(new TrackInfoErrorRunnable(activity, pendingTrackItem));
                    }
                } else {
                    activity.removeDialog(3);
                    activity.trackInfoTitle = item.title;
                    activity.trackInfoAlbum = item.album;
                    activity.trackInfoArtist = item.artist;
                    activity.trackInfoYear = item.year;
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoDescription = pendingTrackItem.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(2);
                }
            }
        }
    }

    /**
     * Receives the live-stream lookup: a null result records the URI in lastBadHtml so repeat
     * requests for that stream skip the lookup, a real result clears it, and either way the dialog
     * is shown.
     */
    public static final class TrackResolveCallback implements TrackInfoTask.Listener {
        private Radio264887 activity;
        private AudioItem pendingTrackItem;

        TrackResolveCallback(Radio264887 activity, AudioItem pendingTrackItem) {
            this.activity = activity;
            this.pendingTrackItem = pendingTrackItem;
        }

        @Override
        public final void onTrackInfo(StreamInfo info) {
            Radio264887 activity = this.activity;
            if (activity != null) {
                if (info == null) {
                    activity.lastBadHtml = pendingTrackItem.uri;
                    activity.showTrackInfoDialog(pendingTrackItem, StreamInfo.empty());
                } else {
                    activity.lastBadHtml = null;
                    activity.showTrackInfoDialog(pendingTrackItem, info);
                }
            }
        }
    }

    /**
     * Posted when dialog 3 is shown with nothing to fetch; it removes that dialog.
     */
    public static class ClearTrackInfoRunnable implements Runnable {
        private Radio264887 activity;

        ClearTrackInfoRunnable(Radio264887 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            if (activity != null) {
                activity.removeDialog(3);
                // The reference is dropped after the first run, so running the same object again
                // does nothing.
                activity = null;
            }
        }
    }
}
