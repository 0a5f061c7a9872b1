/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives playback through
 * a bound AudioService by sending it intents whose action names come from the service itself. The
 * playlist is either built in memory from resource arrays or, when it is expandable, loaded,
 * expanded and saved as a JSON file by Radio264884_PlaylistManager, with results coming back as
 * local broadcasts. onCreate builds the views and starts the playlist, onStart binds the service
 * and registers three local receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so the pairs must stay balanced. The playlist field and the audioService reference are the
 * shared state that nearly every handler checks before acting. Row context menus add track info
 * dialogs, sharing, cache actions and setting a track as a ringtone, notification or alarm sound
 * after two permission steps.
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
 * Acts as the click listener for the player buttons and as the playlist adapter's row-click and
 * context-menu listener, so refreshPlaylistView passes this activity three times to the adapter.
 */
public class Radio264884 extends MivorioActivity
    implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource used as the toolbar title in onCreate.
        return getString(com.mivorio.dev889414.app1043743.R.string.Radio264884_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource, so changing the parent chain means
        // editing that array rather than this code.
        return getResources().getStringArray(
            com.mivorio.dev889414.app1043743.R.array.activity_000_classes);
    }

    /**
     * Builds the event name by lowercasing "Radio" and appending "_event", which gives
     * "radio_event" for every call.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    private static boolean initialized = true;
    /**
     * One ActivityState instance is shared by all instances of this activity because it is static,
     * so any state it keeps outlives a single activity.
     */
    private static ActivityState parentChecker = new ActivityState();

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared checker with the fixed key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        // These three overrides are fixed answers to the base activity: a list screen rather than
        // a detail screen, with a toolbar, and without custom window colouring.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Managed dialog ids: 2 is the track info dialog and 3 is the indeterminate progress dialog
     * shown while track info is fetched; onCreateDialog builds them and onPrepareDialog fills or
     * starts them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Player type stamped on the service and on start intents so the service can tell which kind
     * of screen is driving it.
     */
    private static final int PLAYER_TYPE = 3;
    /**
     * Maximum playlist file age passed to the playlist manager: 86,400,000 ms, that is 24 hours.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Starts at -1 as an "unset" marker; onCreate replaces it with
     * AppNameResolver.getAppNameResId, and the value is later passed to AppNameResolver.resolve to
     * name the app in share text.
     */
    int iconColor = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onServiceConnected and cleared in onDestroy; it stays null until binding completes,
     * so every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * When this is null, cache actions in onContextItemSelected fall back to starting
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so a background cache scan does not run against a stopped
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheController playerHelper;
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * True when the playlist is backed by a JSON file through the playlist manager; it decides
     * whether onStop saves, whether onRestart reloads, and it is kept across recreation in the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu entry; onCreateOptionsMenu removes the entry when this is false.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested while no refresh menu item existed yet, so
     * onCreateOptionsMenu can start the spinner once the menu is built.
     */
    private boolean progressRunning;
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    private Toast toast = null;
    /**
     * serviceBound is true after onServiceConnected; serviceBinding is set just before
     * bindService, so onStart and playTrack do not bind twice while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Track index requested through the AUTO_PLAY_TRACK intent extra; -1 means none, and whoever
     * plays it resets it so it is played only once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored with the instance state.
     */
    private String statusText;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Display rotation captured once in onCreate, or -1 when no display could be read.
     */
    private int rotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int toolbarColor;
    /**
     * Both toolbar colours keep this initial value only until applyToolbarColor runs, which
     * onCreate calls before the activity is shown.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Feature switches: sharing is on and the ringtone, notification and alarm entries are off;
     * they gate both the context menu entries and their handlers.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    /**
     * Holds the visibility the next blink tick will apply to the current-time view.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Each tick applies the stored visibility and flips it: starting from false the first tick
     * hides the time, the next shows it, and so on; the timer runs while playback is paused and is
     * stopped with the view forced visible otherwise.
     */
    private BlinkController blinkTimer =
        new BlinkController(new Runnable() {
                public final void run() {
                    if (currentTimeView != null) {
                        int visibility_ = timeBlinkVisible ? TextView.VISIBLE : TextView.INVISIBLE;
                        
                        currentTimeView.setVisibility(visibility_);
                        timeBlinkVisible = !timeBlinkVisible;
                    }
                }
            });
    /**
     * Default player mode; onStart replaces it with the value from PodcastPreferences each time
     * the activity becomes visible.
     */
    private PlayerMode streamType =
        PlayerMode.STREAM;

    /**
     * Shows pause and hides play only when the service is playing and its playlist is this
     * screen's playlist; in every other case play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingCurrentPlaylist();
        
        // Button views are looked up lazily and cached, so this works even when called before
        // onCreate has found them.
        if (playButton == null)
            playButton = findViewById(com.mivorio.dev889414.app1043743.R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(com.mivorio.dev889414.app1043743.R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }

    }

    /**
     * Context menu group ids name the action; groups 1 to 3 are also used as permission request
     * codes, so onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int PLAYLIST_CONTEXT_GROUP_RINGTONE = 1;
    private static final int PLAYLIST_CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int PLAYLIST_CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int PLAYLIST_CONTEXT_GROUP_SHARE = 4;
    private static final int PLAYLIST_CONTEXT_GROUP_INFO = 6;
    /**
     * Cache and playback groups handled in onContextItemSelected; each item's id is the playlist
     * position it applies to.
     */
    private static final int AUDIO_CONTEXT_GROUP_SAVE_AND_PLAY = 11;
    private static final int AUDIO_CONTEXT_GROUP_SAVE_TO_CACHE = 12;
    private static final int AUDIO_CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_CONTEXT_GROUP_PLAY = 14;
    private static final int AUDIO_CONTEXT_GROUP_PLAY_NOW = 15;
    private static final int AUDIO_CONTEXT_GROUP_PAUSE = 16;
    private static final int AUDIO_CONTEXT_GROUP_STOP = 17;
    private static final int AUDIO_CONTEXT_GROUP_RESET_PROGRESS = 18;
    private static final int AUDIO_CONTEXT_GROUP_REMOVE_FROM_CACHE = 19;
    /**
     * A ringtone request that is waiting on a permission screen: the group code and the row index,
     * both -1 when nothing is pending, and reset on every outcome.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Reports whether the device has a phone radio; it hides the ringtone menu entry and refuses
     * to set a ringtone on devices without one.
     */
    private boolean hasPhoneService() {
        boolean return_ = false;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            
        if (telephony == null || telephony.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE)
            return_ = true;

        return return_;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer is
     * true; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean return_ = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return_ = Settings.System.canWrite(this);

        return return_;
    }

    /**
     * Remembers the pending request, then asks the user to open the system write-settings screen;
     * the flow continues in onActivityResult after that screen closes.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(
                                     com.mivorio.dev889414.app1043743.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            
                            // The package URI makes the settings screen open directly on this
                            // app's entry.
                            permissionIntent.setData(Uri.parse("package:com.mivorio.dev889414.app1043743"));
                            startActivityForResult(permissionIntent,
                                REQUEST_CODE_WRITE_SETTINGS);
                            
                            break;
                        
                        case DialogInterface.BUTTON_NEGATIVE:
                        // Negative, any other button and cancel all drop the pending request so a
                        // later settings result does not act on it.
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    /**
     * Second permission step for setting a sound: without external storage write access it asks
     * for it, with a rationale dialog first when the platform says one is due; with access it sets
     * the sound at once.
     */
    private void requestMediaAsRingtone(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        boolean haveWriteExternalStorage = true;
        
        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
            haveWriteExternalStorage = false;

        if (!haveWriteExternalStorage) {
            // The rationale flag is true after the user has denied the permission before without
            // choosing never to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(
                                             com.mivorio.dev889414.app1043743.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored request code is reused as the permission request
                                    // code so the result callback can map it back to the sound
                                    // type.
                                    ActivityCompat.requestPermissions(Radio264884.this,
                                        new String[] {
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, permissionRequestCode);
                                    
                                    break;
                                
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // Maps the menu group to a RingtoneManager type; any other code sets nothing but still
            // clears the pending fields below.
            switch (requestCode) {
                case PLAYLIST_CONTEXT_GROUP_RINGTONE:
                    setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                
                case PLAYLIST_CONTEXT_GROUP_NOTIFICATION_SOUND:
                    setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                
                case PLAYLIST_CONTEXT_GROUP_ALARM_SOUND:
                    setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * The permission callback carries only the request code, so the row index comes from the
     * stored permissionTrackIndex; unknown codes go to the base class, and the stored request is
     * cleared in all cases.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        switch (requestCode) {
            case PLAYLIST_CONTEXT_GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setMediaAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                
                break;
            
            case PLAYLIST_CONTEXT_GROUP_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setMediaAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                
                break;
            
            case PLAYLIST_CONTEXT_GROUP_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setMediaAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                
                break;
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Setting a sound needs mounted external storage, a playlist and a valid row; live streams and
     * ringtones on devices without a phone radio are refused with a toast, otherwise
     * SetRingtoneService does the work.
     */
    private void setMediaAsRingtone(int trackIndex, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Playlist playlist_ = playlist;
            AudioItem item = null;
            
            if (playlist_ != null) {
                // An out-of-range index leaves item null, which leads to the could-not-get-item
                // toast.
                if (playlist_.isValidIndex(trackIndex))
                    item = playlist_.getItem(trackIndex);
                
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(
                                                       com.mivorio.dev889414.app1043743.R.string.unable_to_set_live_stream,
                                                       getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        
                        return;
                    } else if (!hasPhoneService() &&
                               type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            com.mivorio.dev889414.app1043743.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        
                        return;
                    } else {
                        // The service receives the item, the playlist's folder and the
                        // RingtoneManager type as extras; its result comes back as a local
                        // broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        
                        intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_FOLDER",
                            playlist_.folder);
                        intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this,
                        com.mivorio.dev889414.app1043743.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, com.mivorio.dev889414.app1043743.R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this,
                getString(com.mivorio.dev889414.app1043743.R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
        int stringId = 0;
        
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = com.mivorio.dev889414.app1043743.R.string.ringtone;
                break;
            
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = com.mivorio.dev889414.app1043743.R.string.notification_sound;
                break;
            
            case RingtoneManager.TYPE_ALARM:
                stringId = com.mivorio.dev889414.app1043743.R.string.alarm_sound;
                break;
            
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return getString(stringId);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id, which is how
     * onContextItemSelected recovers both; nothing is added when the position is not valid for the
     * playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(com.mivorio.dev889414.app1043743.R.string.audio_context_menu_title);
            
            if (item != null)
                menu.add(PLAYLIST_CONTEXT_GROUP_INFO, position, Menu.NONE,
                    com.mivorio.dev889414.app1043743.R.string.audio_context_menu_track_info);
            
            // The ringtone entry needs both the feature switch and a phone radio, matching the
            // check in setMediaAsRingtone.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(PLAYLIST_CONTEXT_GROUP_RINGTONE, position, Menu.NONE,
                    com.mivorio.dev889414.app1043743.R.string.audio_context_menu_ringtone);
            
            if (notificationEnabled)
                menu.add(PLAYLIST_CONTEXT_GROUP_NOTIFICATION_SOUND, position, Menu.NONE,
                    com.mivorio.dev889414.app1043743.R.string.audio_context_menu_notification_sound);
            
            if (alarmEnabled)
                menu.add(PLAYLIST_CONTEXT_GROUP_ALARM_SOUND, position, Menu.NONE,
                    com.mivorio.dev889414.app1043743.R.string.audio_context_menu_alarm_sound);
            
            if (shareEnabled)
                menu.add(PLAYLIST_CONTEXT_GROUP_SHARE, position, Menu.NONE,
                    com.mivorio.dev889414.app1043743.R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the share text for an item: title, then artist, album and year in parentheses, then
     * the URI for remote items, all wrapped in the listening_to string. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)"; a null item gives an empty title.
     */
    private String buildListeningText(AudioItem playingItem) {
        String title_ = "";
        
        if (playingItem != null) {
            String saveTitle = playingItem.title;
            
            if (saveTitle != null && saveTitle.length() > 0) {
                String savedArtist = playingItem.artist;
                String savedAlbum = playingItem.album;
                String savedYear = playingItem.year;
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;
                
                if (savedArtist != null && savedArtist.length() > 0)
                    haveArtist = true;
                
                if (savedAlbum != null && savedAlbum.length() > 0)
                    haveAlbum = true;
                
                if (savedYear != null && savedYear.length() > 0)
                    haveYear = true;
                
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; with none of them the bare title is used.
                if (haveArtist || haveAlbum || haveYear) {
                    title_ = saveTitle + " (";
                    
                    if (haveArtist) {
                        title_ += savedArtist;
                        
                        if (haveAlbum)
                            title_ += ", " + savedAlbum;
                        
                        if (haveYear)
                            title_ += ", " + savedYear;
                    } else if (haveAlbum) {
                        title_ += savedAlbum;
                        
                        if (haveYear)
                            title_ += ", " + savedYear;
                    } else if (haveYear)
                        title_ += savedYear;
                    
                    title_ += ")";
                } else
                    title_ = saveTitle;
                
                // Remote items get their URI appended after a single space, or on its own when the
                // title part is empty.
                if (playingItem.isRemote())
                    title_ = (title_.length() > 0 ? title_ + " " : title_) + playingItem.uri;
            } else {
                // With no title the item's URI is used instead; if that is empty too the text
                // stays empty.
                saveTitle = playingItem.uri;
                
                if (saveTitle != null && saveTitle.length() > 0)
                    title_ = playingItem.uri;
            }
        }
        
        return getString(com.mivorio.dev889414.app1043743.R.string.listening_to, title_);
    }

    /**
     * The item id carries the playlist position and the group id carries the action; an id of -1
     * means the item was not built by onCreateItemContextMenu, so the base class handles it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        
        if (position == -1)
            return super.onContextItemSelected(item);
        
        switch (item.getGroupId()) {
            // Track info is asynchronous: the item is parked in pendingTrackItem and the progress
            // dialog is shown, and onPrepareDialog for that dialog starts the fetch.
            case PLAYLIST_CONTEXT_GROUP_INFO: {
                if (playlist != null) {
                    AudioItem item_ = playlist.getItem(position);
                    
                    if (item_ != null) {
                        item_.source.isLive();
                        pendingTrackItem = item_;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                
                break;
            }
            
            // Each sound type first checks the write-settings grant, then the storage permission;
            // either step may leave the screen and resume later through onActivityResult or
            // onRequestPermissionsResult.
            case PLAYLIST_CONTEXT_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestMediaAsRingtone(PLAYLIST_CONTEXT_GROUP_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(PLAYLIST_CONTEXT_GROUP_RINGTONE,
                            position);
                }
                
                break;
            
            case PLAYLIST_CONTEXT_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestMediaAsRingtone(PLAYLIST_CONTEXT_GROUP_NOTIFICATION_SOUND,
                            position);
                    else
                        requestWriteSettingsPermission(PLAYLIST_CONTEXT_GROUP_NOTIFICATION_SOUND,
                            position);
                }
                
                break;
            
            case PLAYLIST_CONTEXT_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestMediaAsRingtone(PLAYLIST_CONTEXT_GROUP_ALARM_SOUND, position);
                    else
                        requestWriteSettingsPermission(PLAYLIST_CONTEXT_GROUP_ALARM_SOUND,
                            position);
                }
                
                break;
            
            // Sharing sends plain text through ACTION_SEND, falling back to a listening_to line
            // with the app name when the built text is empty.
            case PLAYLIST_CONTEXT_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    
                    if (playlist != null) {
                        AudioItem item_ = playlist.getItem(position);
                        
                        if (item_ != null) {
                            String title_ = buildListeningText(item_);
                            
                            if (title_.length() == 0)
                                title_ =
                                    getString(com.mivorio.dev889414.app1043743.R.string.listening_to,
                                        AppNameResolver.resolve(this, iconColor));
                            
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title_);
                        } else
                            Toast.makeText(this,
                                com.mivorio.dev889414.app1043743.R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this,
                            com.mivorio.dev889414.app1043743.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    
                    if (intent != null)
                        startActivity(intent);
                }
                
                break;
            }
            
            // Cancelling a download works only through a bound cache service; without it nothing
            // happens.
            case AUDIO_CONTEXT_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item_ = playlist.getItem(position);
                    
                    if (item_ != null)
                        audioCacheService.cancelDownload(item_.uri);
                }
                
                break;
            }
            
            // Live streams are never cached; a non-live downloadable item is queued directly on
            // the bound service or through a DOWNLOAD intent with autoplay off.
            case AUDIO_CONTEXT_GROUP_SAVE_TO_CACHE: {
                if (playlist != null) {
                    AudioItem item_ = playlist.getItem(position);
                    
                    if (item_ != null && item_.isDownloadable()) {
                        if (!item_.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item_.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                
                                intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", item_.uri);
                                intent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                
                break;
            }
            
            // Download and then play: the PLAY intent for AudioService is wrapped in a
            // PendingIntent and handed to the cache service, which can fire it after the download;
            // the playlist load intent is wrapped too so the service can reload this playlist.
            case AUDIO_CONTEXT_GROUP_SAVE_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item_ = playlist.getItem(position);
                    
                    if (item_ != null && item_.isDownloadable()) {
                        if (!item_.source.isLive()) {
                            // Separate IdGenerator request codes keep the two PendingIntents
                            // distinct, since PendingIntents with the same request code and equal
                            // intents would be shared.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title_ = item_.title;
                            Intent intent =
                                new Intent("com.mivorio.dev889414.app1043743.audio.action.PLAY", null, this,
                                    AudioService.class);
                            
                            intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", PLAYER_TYPE);
                            
                            if (currentPlaylist != null)
                                intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            
                            intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264884_PlaylistManager.getActionPrefix());
                            
                            if (title_ != null && !title_.isEmpty())
                                intent.putExtra("com.mivorio.dev889414.app1043743.extra.TITLE", title_);
                            
                            Intent playlistLoadIntent =
                                Radio264884_PlaylistManager.createLoadIntent(this,
                                    "Radio264884_playlist.json");
                            
                            intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent,
                                    0));
                            
                            PendingIntent startAudioServiceIntent =
                                PendingIntent.getService(this, requestCode, intent, 0);
                            
                            // A null PendingIntent means playback could not be scheduled, so the
                            // download is not started and a toast is shown.
                            if (startAudioServiceIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item_.uri, false, true,
                                        startAudioServiceIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                        "com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    
                                    downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI",
                                        item_.uri);
                                    downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY_INTENT",
                                        startAudioServiceIntent);
                                    startService(downloadIntent);
                                }
                                
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                    com.mivorio.dev889414.app1043743.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                
                break;
            }
            
            // Deletes the cached file for the row through the bound service, or through a DELETE
            // intent when the service is not bound.
            case AUDIO_CONTEXT_GROUP_REMOVE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem item_ = playlist.getItem(position);
                    
                    if (item_ != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item_.uri);
                        } else {
                            Intent intent =
                                new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            
                            intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", item_.uri);
                            startService(intent);
                        }
                    }
                }
                
                break;
            }
            
            // Resetting progress on the row the service is currently playing also rewinds the
            // player; on any other row only the cached progress is set to 0, and that needs the
            // bound cache service.
            case AUDIO_CONTEXT_GROUP_RESET_PROGRESS: {
                if (audioService != null && playlist != null) {
                    boolean doResetProgress = false;
                    
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUri(position),
                                0);
                        
                        doResetProgress = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                        doResetProgress = true;
                    }
                    
                    // Rows are redrawn only when something was actually reset.
                    if (doResetProgress) {
                        RecyclerView.Adapter adapter_ = recyclerView.getAdapter();
                        
                        if (adapter_ != null)
                            adapter_.notifyDataSetChanged();
                    }
                }
                
                break;
            }
            
            // Both play entries behave the same and go through playTrack.
            case AUDIO_CONTEXT_GROUP_PLAY:
            case AUDIO_CONTEXT_GROUP_PLAY_NOW:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            
            // Pause and stop are sent only when the service is playing this playlist and the row
            // is its current track, so they cannot affect another screen's playback.
            case AUDIO_CONTEXT_GROUP_PAUSE:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    
                    Intent intent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    
                    startService(intent);
                }
                
                break;
            
            case AUDIO_CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    
                    Intent intent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    
                    startService(intent);
                }
                
                break;
            
            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }

    /**
     * Stores the text first so it survives even when the title view is not found.
     */
    private void setTrackTitle(String title_) {
        statusText = title_;
        
        if (trackTitleView == null)
            trackTitleView = findViewById(com.mivorio.dev889414.app1043743.R.id.track_title);
        
        if (trackTitleView != null)
            trackTitleView.setText(title_);
    }

    /**
     * Moves the playlist's current index to the row, then sends the service a PLAY action with
     * that index; nothing is sent when the adapter has no item there or the service is not
     * connected.
     */
    private void playTrack(int position) {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        Playlist playlist_ = playlist;
        
        if (playlist_ != null)
            playlist_.setCurrentIndex(position);
        
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);
            
            Intent intent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            
            intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi look the view up again and
            // set the new now-playing text, since it only sets the title when this field is null.
            trackTitleView = null;
            
            // A first play before binding binds with the same PLAY intent; once bound, the UI is
            // refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackUi();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        
        // Dispatches on the clicked view id; ids not listed are ignored.
        switch (view.getId()) {
            // Play resumes at the playlist's current index, or index 0 when there is no playlist,
            // and hands the service this playlist first.
            case com.mivorio.dev889414.app1043743.R.id.play:
                if (audioService != null) {
                    Playlist playlist_ = playlist;
                    
                    audioService.setPlaylist(playlist);
                    
                    audioService.playerType = PLAYER_TYPE;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    
                    intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX",
                        playlist_ != null ? playlist_.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                
                break;
            
            case com.mivorio.dev889414.app1043743.R.id.pause:
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    
                    startService(intent);
                }
                
                break;
            
            case com.mivorio.dev889414.app1043743.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    
                    startService(intent);
                }
                
                break;
            
            // When the service is playing this playlist, previous and next are sent to it;
            // otherwise only the local current index moves and the rows are redrawn, without
            // starting playback.
            case com.mivorio.dev889414.app1043743.R.id.prev:
                
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this,
                        com.mivorio.dev889414.app1043743.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                
                break;
            
            case com.mivorio.dev889414.app1043743.R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AddMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this,
                        com.mivorio.dev889414.app1043743.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                
                break;
            
            // Toggles between sequential and shuffle and shows the matching toast.
            case com.mivorio.dev889414.app1043743.R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.mivorio.dev889414.app1043743.R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.mivorio.dev889414.app1043743.R.string.audio_shuffle_is_off));
                
                break;
            
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode counts
            // as OFF, so the first tap selects ONE_TRACK.
            case com.mivorio.dev889414.app1043743.R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = playlist != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
                
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                                                                               com.mivorio.dev889414.app1043743.R.string.repeating_current_song));
                        
                        break;
                    
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                                                                                com.mivorio.dev889414.app1043743.R.string.repeating_all_songs));
                        
                        break;
                    
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(
                                                                         com.mivorio.dev889414.app1043743.R.string.repeat_is_off));
                        
                        break;
                }
                
                break;
        }
    }

    /**
     * A colour of -1 means "use the theme": the toolbar_theme attribute supplies the text colour,
     * and if it cannot be resolved the previous colour is kept; any other value is used as given.
     * The result tints the play, pause and stop icons, the track title and the current time.
     */
    private void applyToolbarColor(int swatchTitleColor) {
        if (swatchTitleColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            
            if (toolbarTheme != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                            toolbarTheme));
            }
        } else
            toolbarThemeColor = swatchTitleColor;
        
        // The text colour starts as the theme colour and becomes the theme's accent colour when
        // the toolbar theme resolves.
        toolbarTextColor = toolbarThemeColor;
        
        int toolbarThemeTextColor = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        
        if (toolbarThemeTextColor != 0) {
            toolbarTextColor =
                ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this,
                        toolbarThemeTextColor), toolbarThemeColor);
        }
            
        // Play image
        ImageView play = findViewById(com.mivorio.dev889414.app1043743.R.id.play);
        
        if (play != null)
            play.setColorFilter(toolbarThemeColor,
                PorterDuff.Mode.SRC_IN);

        // Pause image
        ImageView pause = findViewById(com.mivorio.dev889414.app1043743.R.id.pause);
        
        if (pause != null)
            pause.setColorFilter(toolbarThemeColor,
                PorterDuff.Mode.SRC_IN);

        // Track title
        TextView title = findViewById(com.mivorio.dev889414.app1043743.R.id.track_title);
        
        if (title != null)
            title.setTextColor(toolbarThemeColor);

        // Current time text view
        TextView timeCurrent =
            (TextView) findViewById(com.mivorio.dev889414.app1043743.R.id.time_current);
        
        if (timeCurrent != null)
            timeCurrent.setTextColor(toolbarThemeColor);

        // Stop image
        ImageView stop = findViewById(com.mivorio.dev889414.app1043743.R.id.stop);
        
        if (stop != null)
            stop.setColorFilter(toolbarThemeColor,
                PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // A background of -1 means no swatch colour, so the controls keep their current
        // background; the title colour is applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls =
                (LinearLayout) findViewById(com.mivorio.dev889414.app1043743.R.id.music_controls);
            
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        
        applyToolbarColor(titleColor);
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is reloaded into the same layout that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout layout_ =
            (LinearLayout) findViewById(com.mivorio.dev889414.app1043743.R.id.contentAdLayout);
        
        AdHelper.loadAd(this, layout_);
    }

    /**
     * onCreate order matters: views are inflated and wired first, saved state is restored next,
     * and only then is the playlist loaded or built, because the load path reads the restored
     * dialog flags.
     */
    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev889414.app1043743.R.string.Radio264884_activity_title);
        ViewStub stub = findViewById(com.mivorio.dev889414.app1043743.R.id.music_controls);
        
        if (stub != null) {
            // The stub is replaced by the radio controls layout; View.NO_ID keeps the ids declared
            // inside that layout, which the play, pause and stop lookups below rely on.
            stub.setLayoutResource(com.mivorio.dev889414.app1043743.R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            
            if (stubView == null)
                stub.setVisibility(View.GONE);
        }
        
        if (playButton == null)
            playButton = findViewById(com.mivorio.dev889414.app1043743.R.id.play);
        
        if (playButton != null)
            playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = findViewById(com.mivorio.dev889414.app1043743.R.id.pause);
        
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        if (stopButton == null)
            stopButton = findViewById(com.mivorio.dev889414.app1043743.R.id.stop);
        
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        
        recyclerView = findViewById(com.mivorio.dev889414.app1043743.R.id.recycler);
        // Always true for layout managers other than staggered grid layout manager.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Only replaces the -1 marker, so a value already set is kept.
        if (iconColor == -1)
            iconColor = AppNameResolver.getAppNameResId(this);
            
        boolean showingInfo_ = false;
        
        // Restores the track info dialog state, status text and refresh flags written by
        // onSaveInstanceState.
        if (save != null) {
            showingInfo_ = save.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo_;
            
            lastBadHtml = save.getString(LAST_BAD_HTML);
            
            // A parked track-info item means the dialog was being prepared, which counts as
            // showing info for the playlist load below.
            pendingTrackItem = (AudioItem) save.getParcelable(TRACK_INFO_PASSTHROUGH);
            
            if (pendingTrackItem != null)
                showingInfo_ = true;
            
            trackInfoTitle = save.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = save.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = save.getString(TRACK_INFO_ARTIST);
            trackInfoYear = save.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = save.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = save.getString(TRACK_INFO_DESCRIPTION);
            
            trackInfoScrollY = save.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = save.getString(STATUS_TEXT);
            
            if (statusText != null)
                setTrackTitle(statusText);
            
            progressRunning =
                save.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction =
                save.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable =
                save.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        
        Intent intent = getIntent();
        
        if (intent != null) {
            // The intent may ask to auto-play a track; it is played once the playlist and the
            // service are both ready.
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;
        
        // When the playlist manager is idle, an expandable playlist is loaded from its file, and
        // any other playlist is built at once from the resource arrays.
        if (!Radio264884_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio264884_track_types,
                    R.array.Radio264884_track_files);
            
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 24 hours normally and 0 while the track info dialog is involved,
                // so the manager receives 0 in that case.
                loadPlaylistFromFile(!showingTrackInfo && !showingInfo_ ?
                        PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the file, title,
                // description and type arrays and shown immediately.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                
                expander.path = "Radio264884/radio_playlist_1043743_889414_264884";
                
                expander =
                    expander.addTracks(this, R.array.Radio264884_track_files,
                        R.array.Radio264884_track_titles,
                        R.array.Radio264884_track_descriptions,
                        R.array.Radio264884_track_types);
                
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is still busy, a fresh start recomputes the expandable flag and a
            // recreated activity keeps its restored flags; the result arrives later through the
            // manager's broadcasts.
            if (save == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio264884_track_types,
                        R.array.Radio264884_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            if (Radio264884_PlaylistManager.isExpanding(this))
                updateRefreshProgress();
        }
        
        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout adLayout =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        
        AdHelper.loadAd(this, adLayout);
        
        // The current rotation is read once here; it stays -1 if no window manager or display is
        // available.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            
            if (display != null)
                rotation = display.getRotation();
        }
        
        // Starts with theme colours; onToolbarSwatchReady may replace them later.
        applyToolbarColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev889414.app1043743.R.layout.audio_main);
    }

    /**
     * Binds AudioService with a START action carrying the player type, registers each local
     * receiver only when its field is null, and then syncs the controls with the service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent =
                new Intent("com.mivorio.dev889414.app1043743.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(serviceIntent, audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        }
        
        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts from the service.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED");
            
            intentFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        
        // The ringtone receiver listens for the success and error broadcasts of
        // SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET");
            
            intentFilter.addAction("com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        
        // The playlist manager receiver listens for loaded, not loaded, saved, expanded and error
        // results.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            intentFilter.addAction("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the cache
     * scan, unbinds, unregisters all receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable &&
            !Radio264884_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // A bind that is still pending is unbound too, so both flags are checked and both are
        // reset.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        
        // Cached views are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves the track info dialog fields, refresh flags and status text under the keys declared
     * further down; onCreate reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);
        
        if (pendingTrackItem != null)
            save.putParcelable(TRACK_INFO_PASSTHROUGH, pendingTrackItem);
        
        save.putString(LAST_BAD_HTML, lastBadHtml);
        save.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                save.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        
        save.putString(TRACK_INFO_TITLE, trackInfoTitle);
        save.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        save.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        save.putString(TRACK_INFO_YEAR, trackInfoYear);
        save.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        save.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        
        save.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressRunning);
        save.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        save.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        
        save.putString(STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Notes that an instance is being retained across a configuration change before
        // delegating.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For the info dialog the view is filled from the trackInfo fields; for the progress dialog
     * the fetch of track info is started here, once per showing.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO) {
            // The info view only exists after onCreateDialog has inflated it, so nothing is filled
            // before that.
            if (showingTrackInfo && trackInfoView != null) {
                TextView view =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
                
                // An empty or missing title shows the track_has_no_title text.
                if (view != null)
                    view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                
                View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
                
                // Each section has a heading, a divider line and a text view, shown together when
                // the field has text and hidden together when it does not.
                if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                
                View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
                
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                
                View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
                
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                
                View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                
                View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
                
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // it restores the saved offset, or the top for a new dialog.
                        final ScrollView infoScroll =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        
                        if (infoScroll != null)
                            infoScroll.post(new Runnable() {
                                    public void run() {
                                        infoScroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Fetches info for the parked track: live streams through MediaRequest, assets by
            // opening the file descriptor, and other tracks through RemoteInfoTask; each result
            // ends in showTrackInfoDialog.
            final AudioItem track = pendingTrackItem;
            
            if (track != null) {
                if (track.source.isLive()) {
                    // A live URL that matches lastBadHtml is not fetched again, and the dialog
                    // opens with empty stream info instead.
                    if (hasNewHtml(track.uri)) {
                        pendingTrackItem = track;
                        MediaRequest streamTask = new MediaRequest(new 
                                TrackInfoTask.Listener() {
                                    public void onTrackInfo(StreamInfo metadata) {
                                        showTrackInfoDialog(track, metadata);
                                    }
                                });
                        
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { track.uri });
                    } else
                        showTrackInfoDialog(track, StreamInfo.empty());
                } else {
                    pendingTrackItem = track;
                    
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onTrackInfo(StreamInfo metadata) {
                                showTrackInfoDialog(track, metadata);
                            }
                        };
                    
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        
                        trackInfoTask = assetTask;
                        
                        try {
                            String fileName = track.uri;
                            String folder = playlist.folder;
                            // Asset paths join folder and file name: folder "radio" and uri
                            // "a.mp3" give "radio/a.mp3", and a null or empty folder gives
                            // "a.mp3".
                            String path = (folder == null || "".equals(folder)) ?
                                fileName : folder + "/" + fileName;
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            
                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            
                            // On a failed open the task and item are cleared and the progress
                            // dialog is removed in a posted call, after this prepare call has
                            // returned.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { track.uri });
                    }
                }
            } else
                if (handler != null) {
                    handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                }
        }
    }

    /**
     * Track info dialog state; these fields are written to and read from the saved instance state
     * so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose info is being fetched, set before showing the progress dialog and cleared
     * when the result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * volatile, so a value written on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * The running info fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
            // Cancelling the progress dialog cancels the running task and removes the dialog, so
            // the next showDialog call creates a new one.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                
                progressDialog.setMessage(getString(com.mivorio.dev889414.app1043743.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                dialog = progressDialog;
                break;
            }
                
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState to fill and read.
                trackInfoView =
                    LayoutInflater.from(this).inflate(com.mivorio.dev889414.app1043743.R.layout.audio_track_info,
                    null);
                
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true).setView(trackInfoView);
                
                // Both OK and cancel clear showingTrackInfo so the dialog is not treated as open
                // after recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            }
                
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }

    /**
     * True for a non-null URL that is not the one stored in lastBadHtml; a null URL gives false.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then on the handler's thread removes the progress dialog,
     * fills the info fields, resets the scroll to the top and shows the info dialog.
     */
    private void showTrackInfoDialog(final AudioItem track, final StreamInfo metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        setTrackInfo(track, metadata);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        hasNewHtml(track.uri);
                    }
                });
        }
    }

    /**
     * With stream metadata, the title becomes the track title, two line separators and the stream
     * title, and the stream block lists status, current and unique listeners, peak, maximum and
     * bitrate, one per line; otherwise only the track title is used.
     */
    private void setTrackInfo(AudioItem track, StreamInfo metadata) {
        String shoutcast;
        
        // The empty StreamInfo value passed for a skipped or failed fetch takes the plain-title
        // branch.
        if (metadata != null && metadata != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            
            trackInfoTitle = metadata.getTitle().length() > 0 ?
                track.title + separator + separator + metadata.getTitle() : track.title;
            shoutcast = new StringBuilder()
                .append(getString(metadata.status != 0
                    ? com.mivorio.dev889414.app1043743.R.string.metadata_status_online
                    : com.mivorio.dev889414.app1043743.R.string.metadata_status_offline)).append(separator)
                .append(getString(com.mivorio.dev889414.app1043743.R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                .append(separator)
                .append(getString(com.mivorio.dev889414.app1043743.R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                .append(getString(com.mivorio.dev889414.app1043743.R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                .append(getString(com.mivorio.dev889414.app1043743.R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so the dialog hides those sections; the
        // description comes from the track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    private void setCurrentTimeText(String time) {
        // The time view is looked up lazily and cached, the same way as the player buttons.
        if (currentTimeView == null)
            currentTimeView = findViewById(com.mivorio.dev889414.app1043743.R.id.time_current);
        
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Bundle keys for the saved instance state; changing one breaks restoring state saved under
     * the old key.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_PASSTHROUGH = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Handler created with the activity on the main thread; posted runnables therefore run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    private ServiceConnection audioServiceConnection =
        new ServiceConnection() {
            // Takes the service from the binder, marks it bound and syncs the controls; a paused
            // service playing this playlist starts the time blink.
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;
                
                // Set the current state as appropriate.
                refreshPlaybackUi();
                
                if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                    if (blinkTimer != null)
                        blinkTimer.start();
                
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    
                    // An empty or missing service playlist gets this screen's playlist, with
                    // autoplay off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // The service has no playlist, so send one.
                        audioService.setPlaylist(playlist);
                        
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of this playlist.
                        playlist = servicePlaylist;
                        
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                    
                    // A pending auto-play runs now that the service exists, and its markers are
                    // reset so it runs only once.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            
            public final void onServiceDisconnected(ComponentName className) {
                // Only the bound flag is cleared; the service reference stays until onDestroy.
                serviceBound = false;
            }
        };
    private ServiceConnection cacheServiceConnection =
        new ServiceConnection() {
            // On connecting, the cache service switches to the common cache file and merges in
            // this screen's own cache file.
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                
                audioCacheService =
                    (AudioCacheService) binder.serviceRef.get();
                cacheBound = true;
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache(
                    "Radio264884_cache.dat");
            }
            
            public final void onServiceDisconnected(ComponentName className) {
                // Clears the bound flag and the player helper; the cache service reference itself
                // is left in place.
                cacheBound = false;
                playerHelper = null;
            }
        };

    /**
     * Asks the playlist manager to load the JSON file, reloading when it is older than the given
     * age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylistFromFile(long millisecsBetweenChecks) {
        Intent intent =
            new Intent(
                "com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.action.LOAD", null,
                this, Radio264884_PlaylistManager.class);
        
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME",
            "Radio264884_playlist.json");
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS",
            millisecsBetweenChecks);
        startService(intent);
    }

    /**
     * Hands the manager an empty playlist shell with path and modes through its static slot, then
     * asks it to fill it from the resource arrays and save the result; PLAYLIST_EXPANDED or an
     * ERROR broadcast ends the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent(
                "com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264884_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        
        expander.path = "Radio264884/radio_playlist_1043743_889414_264884";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        
        // The shell must be set before the service starts, since the intent carries only resource
        // ids and the file name.
        Radio264884_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio264884_track_files);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio264884_track_titles);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio264884_track_descriptions);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio264884_track_types);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME",
            "Radio264884_playlist.json");
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

    /**
     * Passes the current playlist through the manager's static slot and then starts the SAVE
     * action for the same file name that load uses.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent(
                "com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.action.SAVE", null,
                this, Radio264884_PlaylistManager.class);
        
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME",
            "Radio264884_playlist.json");
        Radio264884_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }

    /**
     * The same listener serves OK and Cancel; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener onCancel) {
        final android.support.v7.app.AlertDialog.Builder dialogBuilder =
            new android.support.v7.app.AlertDialog.Builder(this);
        
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, listener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        dialogBuilder.setOnCancelListener(onCancel);
        dialogBuilder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen closes, a granted permission continues the pending
        // request with the storage permission step; a refusal drops the pending request.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    requestMediaAsRingtone(permissionRequestCode, permissionTrackIndex);
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the options menu: share becomes an always-visible action when enabled, and refresh is
     * kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(com.mivorio.dev889414.app1043743.R.menu.radio_list_options_menu, menu);
        
        if (shareMenuEnabled) {
            MenuItem shareItem =
                menu.findItem(com.mivorio.dev889414.app1043743.R.id.share);
            
            if (shareItem != null) {
                shareItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(com.mivorio.dev889414.app1043743.R.id.share);
        
        // The menu item is remembered for the progress spinner; a refresh requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem =
                menu.findItem(com.mivorio.dev889414.app1043743.R.id.refresh);
            
            if (progressRunning)
                updateRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev889414.app1043743.R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true; items left unhandled go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean process = false;
        
        switch (item.getItemId()) {
            case com.mivorio.dev889414.app1043743.R.id.refresh:
                // The list position and playback state are saved first, so the rebuilt list can
                // scroll back to where it was.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                process = true;
                break;
            
            // Share text prefers the service's now-playing text, skipping the no_track placeholder
            // and adding the URI for remote items; otherwise the playlist's current item is used,
            // and finally the app name.
            case com.mivorio.dev889414.app1043743.R.id.share: {
                String title_ = "";
                
                if (audioService != null &&
                    audioService.hasTrack()) {
                    String saveTitle = audioService.getNowPlayingText();
                    
                    if (saveTitle != null && saveTitle.length() > 0) {
                        if (!saveTitle.equals(getString(
                                        com.mivorio.dev889414.app1043743.R.string.no_track)))
                            title_ = getString(
                                    com.mivorio.dev889414.app1043743.R.string.listening_to,
                                    saveTitle);
                    }
                    
                    // Add location if appropriate.
                    AudioItem playingItem = audioService.getCurrentItem();
                    
                    if (playingItem != null && playingItem.isRemote()) {
                        if (title_.length() > 0) {
                            title_ = title_ + " ";
                        }
                        
                        title_ = title_ + playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playingItem = playlist.getCurrentItem();
                    
                    title_ = buildListeningText(playingItem);
                    
                }
                
                if (title_.length() == 0)
                    title_ =
                        getString(com.mivorio.dev889414.app1043743.R.string.listening_to,
                            AppNameResolver.resolve(this, iconColor));
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title_);
                startActivity(intent);
                process = true;
                break;
            }
            
            case com.mivorio.dev889414.app1043743.R.id.goto_current_track:
                Toast.makeText(this,
                    com.mivorio.dev889414.app1043743.R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                process = true;
                break;
            
            case com.mivorio.dev889414.app1043743.R.id.repeat_mode_off:
                
                if (playlist != null) {
                    // clear
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    process = true;
                }
                
                break;
            
            case com.mivorio.dev889414.app1043743.R.id.repeat_mode_all:
                
                if (playlist != null) {
                    // all
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    process = true;
                }
                
                break;
            
            case com.mivorio.dev889414.app1043743.R.id.repeat_mode_single:
                
                if (playlist != null) {
                    // one track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    process = true;
                }
                
                break;
            
            // The shuffle entries leave process false, so after changing the mode the item is also
            // passed to the base class.
            case com.mivorio.dev889414.app1043743.R.id.shuffle_mode_off:
                
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                
                break;
            
            case com.mivorio.dev889414.app1043743.R.id.shuffle_mode_on:
                
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                
                break;
            
            case com.mivorio.dev889414.app1043743.R.id.stop:
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    
                    startService(intent);
                }
                
                process = true;
                break;
        }
        
        if (!process) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else
                return false;
        } else
            return true;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's playback state and current index, in this activity's private preferences;
     * refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;
            
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                
                if (editor != null) {
                    // Save the current stored position
                    editor.putInt("listIndex", firstVisibleItem);
                    
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    // commit writes synchronously, so the values are stored before the next reader
                    // runs.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and the playlist both exist and the service's playlist is the
     * same playlist as this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean return_ = false;
        
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            
            if (playlist.isSameAs(currentPlaylist))
                return_ = true;
        }
        
        return return_;
    }

    /**
     * Applies the mode to both the screen's and the service's playlist and stores its name under
     * PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        
        Playlist currentPlaylist =
            audioService != null ? audioService.getPlaylist() : null;
        
        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = shuffleMode;
        
        SharedPreferences preferences = getAudioPreferences();
        
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Resolution order: the stored preference, then the screen's playlist, then the service, and
     * SEQUENTIAL when none gives a value.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String modeName = getAudioPreferences().getString("PLAYLIST_MODE", null);
        
        // Enum.valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant.
        if (modeName != null)
            mode = Playlist.ShuffleMode.valueOf(modeName);
        
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
        }
        
        if (mode == null)
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        
        return mode;
    }

    /**
     * Sets the mode on the service and the screen's playlist and stores it under REPEAT_MODE;
     * loaded or expanded playlists are reset to OFF by the manager receiver regardless.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        
        if (playlist != null)
            playlist.repeatMode = mode;
        
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One Toast is reused, so a quick second message replaces the first instead of queueing behind
     * it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A named preferences file for shuffle and repeat modes, separate from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
            "com.mivorio.dev889414.app1043743.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * Background scan that reconciles each playlist row's cache entry with the files on disk and
     * with the service's playback state, then redraws the list when anything changed; the activity
     * field must be set before execute, because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264884 activity;

        @Override
        protected final Object doInBackground(Object[] iDummy) {
            boolean doRefresh = false;
            
            if (activity.playlist != null &&
                activity.audioCacheService != null) {
                // When caching is not allowed no file is treated as present, so pinned entries are
                // unpinned and downloaded entries reset to NONE.
                boolean isCachingEnabled = NetworkUtils.isCacheAllowed();
                boolean processQueue = NetworkUtils.isDownloadAllowed();
                boolean isPlayingCurrent = false;
                
                if (activity.audioService != null) {
                    // Only rows of the playlist the service is playing can match its current item;
                    // for another playlist each row is compared with AudioItem.empty().
                    isPlayingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingCurrent ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    
                    // The loop checks isCancelled on each row so a cancel from onStop ends the
                    // scan early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(playingItem);
                            
                            // See what the service knows about this item.
                            if (activity.audioCacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(uri);
                                
                                // A pinned entry whose file is gone is unpinned.
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    
                                    if (isCachingEnabled &&
                                        activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0)
                                        fileExists =
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName))
                                            .exists();
                                    
                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        doRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    
                                    if (isCachingEnabled &&
                                        activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0)
                                        fileExists =
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName))
                                            .exists();
                                    
                                    if (fileExists)
                                        activity.audioCacheService.setPinned(uri, true);
                                    else
                                        activity.audioCacheService.updateStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    
                                    doRefresh = true;
                                }
                                
                                CacheItem.CacheState cacheState = cacheItem.state;
                                
                                // Queued downloads start when downloading is allowed, never for
                                // live streams; otherwise a row marked playing or streaming that
                                // is not the service's current item is set to STOPPED.
                                if (processQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.source.isLive())
                                            activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingCurrent || !isPlaying)) {
                                    activity.audioCacheService.updateStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                    
                                    doRefresh = true;
                                }
                            }
                            
                            // The current row mirrors the service: STREAMING or PLAYING while it
                            // plays, PAUSED while paused, and unchanged otherwise.
                            if (isPlayingCurrent && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.updateStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.updateStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                    
                                    doRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                    doRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service connection, so only the cached files are checked.
                    int itemCount = activity.playlist.size();
                    
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item != null) {
                            String uri = item.uri;
                            
                            if (activity.audioCacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(uri);
                                
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    
                                    if (isCachingEnabled &&
                                        activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0)
                                        fileExists =
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName))
                                            .exists();
                                    
                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        doRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    
                                    if (isCachingEnabled &&
                                        activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0)
                                        fileExists =
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName))
                                            .exists();
                                    
                                    if (fileExists)
                                        activity.audioCacheService.setPinned(uri, true);
                                    else
                                        activity.audioCacheService.updateStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    
                                    doRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // No audio cache service connection, so nothing to do.
            }
            
            // The flag is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(doRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled scan or one with no changes leaves the list as
            // it is.
            Boolean doRefresh = (Boolean) result;
            
            if (!isCancelled() && doRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The running info fetch is cancelled and references dropped before the base class tears
        // down the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // On coming back, an expandable playlist is refreshed according to the manager's last
        // status: expanded playlists are expanded again and saved ones are reloaded with the
        // 24-hour age limit.
        super.onRestart();
        
        if (playlistExpandable) {
            AdHelper.reset();
            
            PlaylistStatus loadStatus =
                Radio264884_PlaylistManager.getStatus(this);
            
            if (loadStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (loadStatus == PlaylistStatus.SAVED)
                loadPlaylistFromFile(PLAYLIST_MAX_AGE_MILLISECS);
        }
    }

    @Override
    protected void onPause() {
        // Stores the list position and playback state each time the activity leaves the
        // foreground.
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Prepares a freshly loaded playlist before it replaces the service's copy. If the service's
     * playlist is not the same playlist as the loaded one, nothing changes. If it is the loaded
     * list itself, the index search is skipped.
     */
    private void syncWithService(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            
            if (servicePlaylist != null) {
                Playlist.init();
                
                // When the service holds the same object there is no index to find, and only the
                // playback state is copied below.
                if (servicePlaylist != loadedList) {
                    if (!servicePlaylist.isSameAs(loadedList))
                        return;
                    
                    // If the service has no current index, or its item at that index is not what
                    // it is playing, the playing item is searched in the loaded list, first as an
                    // item and then by URI; a miss leaves -1 and the index is not applied.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    
                    if (trackIndex == -1 ||
                        (!AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                audioService.getCurrentItem()))) {
                        AudioItem playingItem =
                            audioService.getCurrentItem();
                        
                        if (playingItem != null) {
                            trackIndex =
                                loadedList.indexOf(playingItem);
                            
                            if (trackIndex == -1)
                                trackIndex =
                                    loadedList.indexOf(playingItem.uri);
                        } else
                            trackIndex = -1;
                    }
                    
                    if (loadedList.isValidIndex(trackIndex))
                        loadedList.setCurrentIndex(trackIndex);
                }
                
                // The loaded list takes the service's playback state so the rows show the right
                // state.
                loadedList.playbackState = audioService.getState();
            }
            
            // The service gets the loaded list even when it had no playlist before.
            audioService.setPlaylist(loadedList);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Applies the playlist manager's results to the screen: loaded and expanded lists replace the
     * current one, a missing file starts an expansion, and errors may stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean startPlayingPlaylist = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                // Hand the loaded playlist to the service if it has none or holds this one.
                if (audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist)))
                    startPlayingPlaylist = true;
                
                Playlist loadedList = Radio264884_PlaylistManager.getCurrentPlaylist();
                
                if (loadedList != null) {
                    // The list from the manager's static slot replaces the screen's list, with
                    // repeat forced OFF and shuffle taken from getShuffleMode.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncWithService(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved back right away, which refreshes the file the next
                    // load reads.
                    savePlaylist();
                    
                    if (startPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        
                        audioService.playerType = PLAYER_TYPE;
                    }
                    
                    refreshPlaybackUi();
                    // A paused service that is playing this playlist starts the time blink again.
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as the loaded case, except the list is not saved here,
                // because expandPlaylist already asked the manager to save after expanding.
                boolean startPlayingPlaylist = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                // Hand the expanded playlist to the service if it has none or holds this one.
                if (audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist)))
                    startPlayingPlaylist = true;
                
                Playlist loadedList = Radio264884_PlaylistManager.getCurrentPlaylist();
                
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncWithService(playlist);
                    refreshPlaylistView();
                    
                    if (startPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                
                stopRefreshProgress();
            } else if ("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No feedback necessary.
            } else if ("com.mivorio.dev889414.app1043743.Radio264884.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS");
                
                if (status != null) {
                    // PlaylistStatus.valueOf throws for a status name that is not one of its
                    // constants.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    
                    switch (loadStatus) {
                        case ERROR_SAVING:
                            break;
                        
                        case ERROR_LOADING:
                            break;
                        
                        // Only an expansion error has visible progress to end; load and save
                        // errors leave the screen as it is.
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

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, scrolls to the
     * saved first row, then runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, item-click listener and context-menu listener,
            // with the radio row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, com.mivorio.dev889414.app1043743.R.layout.audio_list_row_radio264884));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        
        if (preferences != null) {
            int firstVisibleItem = preferences.getInt("listIndex", 0);
            
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleItem);
        }
        
        // Auto-play only starts when the service is stopped, or paused on a different playlist; in
        // every case the pending markers are cleared.
        if (playlist != null && audioService != null) {
            boolean isPlaying = false;
            
            if (autoPlayTrackIndex >= 0) {
                isPlaying = playlist.isSameAs(audioService.getPlaylist());
                
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaying))
                    playTrack(autoPlayTrackIndex);
                
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                isPlaying = playlist.isSameAs(audioService.getPlaylist());
                
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaying))
                    playTrack(0);
                
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shows the refresh spinner by expanding the menu item's action view; without a menu item yet,
     * progressRunning stays true so onCreateOptionsMenu can show it later.
     */
    private void updateRefreshProgress() {
        boolean run = true;
        
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            run = false;
        }
        
        progressRunning = run;
    }

    private void stopRefreshProgress() {
        // Collapses the spinner if the menu item exists, and clears the pending flag either way.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        
        progressRunning = false;
    }

    /**
     * Syncs title, time and buttons with the service, but only while it is playing this playlist;
     * the title is set only when the cached view is null, and a playing service schedules the
     * first progress update 1000 ms later.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                
                int position = audioService.getPosition();
                
                setCurrentTimeText(position != -1 ?
                    TimeFormatter.format(position) : "0:00");
                
                if (audioService.isPlaying() &&
                    currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            } else
                setCurrentTimeText("0:00");
            
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Each run shows the service position, or "0:00" for -1, and reposts itself 1000 ms later
     * while the service is playing, so updates stop on their own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        
                        if (position != -1) {
                            seekBar.setProgress(position);
                            
                            setCurrentTimeText(
                                TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000);
                    } else {
                        int position = audioService.getPosition();
                        
                        if (position != -1)
                            setCurrentTimeText(
                                TimeFormatter.format(position));
                        else
                            setCurrentTimeText("0:00");
                        
                        if (audioService.isPlaying())
                            currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the screen from AudioService broadcasts, ignoring all of them while the service is
     * playing a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isPlayingCurrentPlaylist())
                return;
            
            if ("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                    intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.STATE");
                int mode =
                    intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so a missing or unknown state name
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                
                switch (state) {
                    // Stopped resets the seek bar and time, shows play, ends the blink with the
                    // time visible, and blanks the title unless it is the no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar =
                                (SeekBar) findViewById(com.mivorio.dev889414.app1043743.R.id.seekbar);
                        
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        
                        if (blinkTimer != null &&
                            currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        if (statusText != null &&
                            !statusText.equals(getString(
                                    com.mivorio.dev889414.app1043743.R.string.no_track)))
                            setTrackTitle("");
                        
                        break;
                    
                    // Preparing shows the new now-playing text and the pause button and resets the
                    // time to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        
                        updatePlayPauseButtons(true);
                        
                        if (blinkTimer != null &&
                            currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        
                        setCurrentTimeText("0:00");
                        break;
                    
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        
                        if (blinkTimer != null &&
                            currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        break;
                    
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        
                        if (blinkTimer != null)
                            blinkTimer.start();
                        
                        break;
                    
                    default:
                        break;
                }
                
                // Every state change redraws the rows so each row's state indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED".equals(action)) {
                // The new position comes from SEEK_POSITION, defaulting to 0 when the extra is
                // missing; the seek bar is updated only if it was found earlier.
                if (seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION",
                            0);
                    
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(
                        TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition =
                        intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION",
                            0);
                    
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.NOW_PLAYING_TEXT");
                
                // Empty text shows no_track; while the service is stopped, any other text blanks
                // the title unless the title already reads no_track.
                if (nowPlayingText == null ||
                    nowPlayingText.length() == 0)
                    nowPlayingText = getString(com.mivorio.dev889414.app1043743.R.string.no_track);
                else if (audioService != null &&
                         audioService.getState() ==
                         AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(
                                 com.mivorio.dev889414.app1043743.R.string.no_track)))
                    nowPlayingText = "";
                
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            } else if ("com.mivorio.dev889414.app1043743.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; without a message the title is
                // kept.
                String error = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.ERROR_MESSAGE");
                
                if (error != null)
                    setTrackTitle(error);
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
