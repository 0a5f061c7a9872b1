/*
 * Drives a radio playlist screen: it builds or loads a Playlist, lists it in a RecyclerView
 * through PlaylistAdapter, and controls playback by sending action intents to a bound
 * AudioService. Playlist data arrives from Radio264953_PlaylistManager as loaded, not-loaded or
 * expanded broadcasts and is merged into the service so the service's current track survives a
 * reload. Playback state comes back through AudioServiceReceiver, which updates the title, the
 * time text, the play and pause buttons, and a blink of the time view while paused. Per-track
 * context menu entries drive AudioCacheService downloads and cache changes, set sounds through
 * SetRingtoneService after permission checks, share a text line, or fetch track details in a
 * background task shown in dialogs. The player binding and all three receivers are created in
 * onStart and released in onStop.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for its own control buttons and as both PlaylistAdapter callbacks, so
 * row taps arrive in onItemClick and row long-presses in onCreateItemContextMenu.
 */
public class Radio264953 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled;
    /**
     * One instance shared by every Radio264953; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ActivityState activityHelper;
    /**
     * -1 means not yet resolved; onCreate fills it from AppNameResolver.getAppNameResId, and the
     * share fallback text passes it back to AppNameResolver.resolve.
     */
    int themeColor;
    private int toolbarColor;
    /**
     * Last text written to the track title view; it is saved in the bundle and compared against
     * the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and nulled in onDestroy; every user of it checks for
     * null first.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects; while null, download, delete and auto-play requests are
     * sent to AudioCacheService as explicit intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Cancelled and dropped in onStop so a running scan stops checking entries.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True while the track info dialog (id 2) should be shown; OK or cancel clears it, and it is
     * saved so the dialog comes back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Background fetch of track details started by onPrepareDialog for dialog 3; cancelled by the
     * progress dialog's cancel, by onDestroy, and cleared when results or errors arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Item whose details are being fetched; it is parcelled into the bundle under GettingTrackInfo
     * so a restored activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Compared against a live stream's URI by differsFromLastBad; equal URIs skip the network
     * fetch and show the info dialog with empty stream data.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * These trackInfo fields are written by showTrackInfo, read by onPrepareDialog to fill dialog
     * 2, and saved and restored through the bundle.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView, read live when saving state and reapplied
     * after layout when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * True when the playlist comes from Radio264953_PlaylistManager (load, expand, save) rather
     * than being built inline from resources; it drives saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are ready; both
     * consumers clear it so it fires at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh indicator was requested before the options menu existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; it is set only for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private AudioCacheController cacheFetcher;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission; -1 means
     * nothing pending.
     */
    private int pendingRequestCode;
    /**
     * Despite its name, holds the playlist item index passed through saveWithPermission for the
     * pending sound request; -1 means nothing pending.
     */
    private int pendingRingtoneType;
    private PlayerMode playbackMode;
    /**
     * One reused Toast so quick repeated taps replace the shown text instead of queueing several
     * toasts.
     */
    private Toast toast;
    private int defaultColor;
    /**
     * Accent colour derived from the toolbar theme in applyToolbarTheme, falling back to
     * defaultColor.
     */
    private int tintColor;
    private boolean serviceBound;
    /**
     * Set when bindService has been called but no connection has been confirmed, so onStart does
     * not issue a second bind; onStop unbinds whenever either flag is set.
     */
    private boolean bindPending;
    /**
     * These flags decide which context menu entries appear and whether their selections are acted
     * on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    private boolean blinkState;
    /**
     * Created in the constructor, so posted work runs on the thread that built the activity; task
     * callbacks post dialog changes through it.
     */
    private final Handler handler;
    private int rotation;
    /**
     * Track index requested through the AutoPlayTrack intent extra, -1 for none; it is consumed
     * once by the service connection or refreshPlaylistAdapter.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Toggles the time view on and off while paused; started and stopped by the state broadcasts
     * and the service connection.
     */
    private BlinkController blinker;
    /**
     * Self-rescheduling position poll started by updateUi.
     */
    private Runnable progressUpdater;
    
    static {
        Radio264953.enabled = true;
        Radio264953.activityHelper = new MivorioActivity.ActivityState();
    }
    
    /**
     * Sets the -1 sentinels for unresolved theme colour, pending permission request and autoplay
     * index, and builds the connection, blink and progress callbacks that share this instance's
     * fields.
     */
    public Radio264953() {
        this.themeColor = -1;
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
        this.playbackMode = PlayerMode.STREAM;
        this.toast = null;
        this.defaultColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.bindPending = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.blinkState = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The binder is a ServiceBinder holding a reference to the service; if that
                // reference yields null, the checks below and in updateUi skip all service work.
                Radio264953.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Radio264953.this.serviceBound = true;
                Radio264953.this.updateUi();
                // Resumes the blink cue when reconnecting to a service that is paused on this same
                // playlist.
                if (Radio264953.this.audioService != null && Radio264953.this.isPlayingPlaylist() && Radio264953.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio264953.this.blinker != null) {
                    Radio264953.this.blinker.start();
                }
                // Reconciles playlists: an empty or missing service playlist receives this one; a
                // matching one replaces this.playlist so index and state come from the service,
                // and the adapter is pointed at it; a different playlist in the service is left
                // alone.
                if (Radio264953.this.playlist != null && Radio264953.this.audioService != null) {
                    final Playlist playlist = Radio264953.this.audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        Radio264953.this.audioService.setPlaylist(Radio264953.this.playlist);
                        Radio264953.this.audioService.playerType = 3;
                        Radio264953.this.audioService.setAutoPlay(false);
                    }
                    else if (Radio264953.this.playlist.isSameAs(playlist)) {
                        Radio264953.this.playlist = playlist;
                        Radio264953.this.audioService.playerType = 3;
                        Radio264953.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio264953.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // Deferred autoplay runs only after the playlist is reconciled. An explicit
                    // index wins over autoPlayPending, which plays index 0; for example
                    // autoPlayTrack 4 plays track 4 and resets both flags.
                    if (Radio264953.this.autoPlayTrack >= 0) {
                        Radio264953.this.playTrack(Radio264953.this.autoPlayTrack);
                        Radio264953.this.autoPlayTrack = -1;
                        Radio264953.this.autoPlayPending = false;
                    }
                    else if (Radio264953.this.autoPlayPending) {
                        Radio264953.this.playTrack(0);
                        Radio264953.this.autoPlayPending = false;
                    }
                }
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the bound flag is cleared; audioService keeps its last value until
                // onDestroy nulls it.
                Radio264953.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                Radio264953.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Radio264953.this.cacheBound = true;
                // The shared cache file is selected first, then the service is asked to merge the
                // screen-specific cache file and delete it, so the merge runs with the shared
                // cache already selected.
                Radio264953.this.audioCacheService.selectCache("audio_cache.dat");
                Radio264953.this.audioCacheService.mergeAndDeleteCache("Radio264953_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio264953.this.cacheBound = false;
                // Drops the cache controller together with the binding.
                Radio264953.this.cacheFetcher = null;
            }
        };
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Radio264953.this.timeCurrentView != null) {
                    // Visibility 0 is VISIBLE and 4 is INVISIBLE; INVISIBLE keeps the view's space
                    // so the controls do not shift on each toggle.
                    Radio264953.this.timeCurrentView.setVisibility(Radio264953.this.blinkState ? 0 : 4);
                    Radio264953.this.blinkState = !Radio264953.this.blinkState;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Reads the position once per run and reschedules itself every 1000 ms only while
                // the service reports playing, so the loop ends by itself after pause or stop. A
                // position of -1 shows 0:00.
                if (Radio264953.this.audioService != null) {
                    if (Radio264953.this.seekBar != null) {
                        final int position = Radio264953.this.audioService.getPosition();
                        if (position != -1) {
                            Radio264953.this.seekBar.setProgress(position);
                            Radio264953.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio264953.this.seekBar.setProgress(position);
                            Radio264953.this.setTimeText("0:00");
                        }
                        if (Radio264953.this.audioService.isPlaying()) {
                            Radio264953.this.seekBar.postDelayed(Radio264953.this.progressUpdater, 1000L);
                        }
                    }
                    else {
                        final int position = Radio264953.this.audioService.getPosition();
                        if (position != -1) {
                            Radio264953.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio264953.this.setTimeText("0:00");
                        }
                        if (Radio264953.this.audioService.isPlaying()) {
                            Radio264953.this.timeCurrentView.postDelayed(Radio264953.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play always hands this playlist to the service and starts playback at the playlist's
        // current index, or 0 with no playlist, through startService so the service runs beyond
        // the binding.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this playlist the service moves the track; otherwise
            // only the list's current index moves and the rows are redrawn, and with no playlist
            // an error toast is shown.
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                if (this.recyclerView.getAdapter() != null) {
                    this.recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                // Same split as previous; the manual mode is passed so the list steps as a
                // user-requested move.
                this.playlist.next(Playlist.AddMode.MANUAL);
                if (this.recyclerView.getAdapter() != null) {
                    this.recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and confirms the new one with a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist the mode counts
            // as OFF, so the first tap selects ONE_TRACK.
            switch ((this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }
    
    @Override
    public void onItemClick(final int n) {
        // Negative positions, such as the -1 a RecyclerView reports for a detached row, are
        // ignored.
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist == null || !this.playlist.isValidIndex(n)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(n);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // Group 6 (track info) is offered only when the row resolves to an item; otherwise the
            // header falls back to a generic title.
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices that report a phone type, since a ringtone needs
        // telephony.
        if (this.ringtoneEnabled && this.hasTelephony()) {
            contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Item id -1 is not a playlist row, so the selection belongs to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info: the item is remembered and the progress dialog is shown; onPrepareDialog for
        // dialog 3 then starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.source.isLive();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound choices 1 to 3: when write-settings access is already granted, go straight to
            // the storage permission step; otherwise ask the user to grant it on the system
            // screen, and onActivityResult resumes the request.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveWithPermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveWithPermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveWithPermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            case 4: {
                if (!this.shareEnabled) {
                    break;
                }
                Intent shareIntent = null;
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // An empty share text falls back to the listening_to string with the app
                        // name.
                        String string = this.buildListeningText(item);
                        if (string.length() == 0) {
                            string = this.getString(R.string.listening_to, new Object[] { AppNameResolver.resolve(this, this.themeColor) });
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", string);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                    return true;
                }
                break;
            }
            // Download then play: a play intent for this index is wrapped in a PendingIntent that
            // the cache service fires when the download completes; live or non-downloadable items
            // fall through.
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null && item.isDownloadable() && !item.source.isLive()) {
                    // A fresh request code from IdGenerator keeps this PendingIntent distinct from
                    // earlier ones, since PendingIntents with equal intents and request codes are
                    // treated as the same.
                    final int nextId = IdGenerator.next();
                    final Playlist playlist = this.playlist;
                    final String title = item.title;
                    final Intent playIntent = new Intent("com.mivorio.dev889414.app1043743.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_MANAGER_PREFIX", Radio264953_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TITLE", title);
                    }
                    // A nested PendingIntent that reloads the saved playlist file travels with the
                    // play intent, each with its own request code.
                    final Intent loadIntent = Radio264953_PlaylistManager.createLoadIntent(this, "Radio264953_playlist.json");
                    playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    final PendingIntent service = PendingIntent.getService(this, nextId, playIntent, 0);
                    if (service != null) {
                        // With a bound cache service the download is started directly; otherwise
                        // an explicit DOWNLOAD intent carries the URI, the autoplay flag and the
                        // play PendingIntent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(item.uri, false, true, service);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY_INTENT", service);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                    return true;
                }
                break;
            }
            // Download only: same path as above but with autoplay false and no play intent.
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null && item.isDownloadable() && !item.source.isLive()) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(item.uri);
                        return true;
                    }
                    final Intent downloadIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                    return true;
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist == null || this.audioCacheService == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.audioCacheService.cancelDownload(item.uri);
                    return true;
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause applies only when the service is on this playlist and the chosen row is its
            // current track; otherwise the event falls through.
            case 16: {
                if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                    break;
                }
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return true;
            }
            case 17: {
                if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                    break;
                }
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return true;
            }
            // Restart from the beginning: for the service's current track the service position and
            // the cached progress are both reset to 0; for any other row only the cached progress
            // is reset, which needs the cache service.
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.audioService.resetPosition();
                    if (this.audioCacheService != null) {
                        this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                    }
                }
                else {
                    if (this.audioCacheService == null) {
                        break;
                    }
                    this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                }
                if (this.recyclerView.getAdapter() != null) {
                    this.recyclerView.getAdapter().notifyDataSetChanged();
                    return true;
                }
                break;
            }
            // Deleting a cached file calls the bound cache service or, failing that, sends a
            // DELETE intent with the URI.
            case 19: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteCache(item.uri);
                        return true;
                    }
                    final Intent deleteIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", item.uri);
                    this.startService(deleteIntent);
                    return true;
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Reached through break: the selection is still reported as handled even when no action
        // was taken, so the superclass never sees these groups.
        return true;
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Local broadcast manager used in onStart and onStop to register and unregister receivers
        // for in-process broadcasts.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio264953_activity_title);
        // Inflates the radio control layout into the stub; setInflatedId(-1) leaves the inflated
        // root with its own id, and a failed inflate hides the stub (8 is GONE).
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        // Button fields are looked up only if unset and then given this activity as click
        // listener.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        (this.recyclerView = this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.recyclerView.setLayoutManager(this.layoutManager = new LinearLayoutManager(this));
        if (this.themeColor == -1) {
            this.themeColor = AppNameResolver.getAppNameResId(this);
        }
        // True when the bundle restores an open info dialog or a pending fetch; it picks the
        // maximum age passed to the playlist load below.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match those written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            showingTrackInfo = this.showingTrackInfo || this.pendingItem != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // Autoplay index requested by the launching intent, -1 when absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the playlist manager is idle, an expandable playlist is loaded from its saved file
        // (maximum age 86,400,000 ms, which is 24 hours, or 0 when info dialog state is being
        // restored); otherwise the playlist is built inline from resource arrays and shown at
        // once.
        if (!Radio264953_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264953_track_types, R.array.Radio264953_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.startLoadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264953/radio_playlist_1043743_889414_264953";
                final Playlist.PlaylistExpander withResources = expander.addTracks(this, R.array.Radio264953_track_files, R.array.Radio264953_track_titles, R.array.Radio264953_track_descriptions, R.array.Radio264953_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerClassName = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshPlaylistAdapter();
            }
        }
        else {
            // While the manager is already busy, only a fresh start recomputes the flags, and an
            // ongoing expansion turns on the refresh indicator; the result arrives as a broadcast
            // after onStart registers the receiver.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264953_track_types, R.array.Radio264953_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio264953_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenu();
            }
        }
        // Stream 3 is the music stream, so volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to derive the colour from the toolbar theme.
        this.applyToolbarTheme(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                // Dialog 2 shows track details; its view is kept in trackInfoView so
                // onPrepareDialog can fill it each time it is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio264953.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio264953.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                // Dialog 3 is an indeterminate progress dialog; cancelling it aborts the fetch and
                // removes the dialog so the next showDialog(3) builds a new one and starts a new
                // fetch.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio264953.this.pendingTask != null) {
                            Radio264953.this.pendingTask.cancel(true);
                            Radio264953.this.pendingTask = null;
                            Radio264953.this.pendingItem = null;
                            Radio264953.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is always shown in the toolbar (2 is SHOW_AS_ACTION_ALWAYS) with a share icon, or
        // removed entirely.
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
            }
            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed; if progress was requested before the menu
        // existed, the indicator starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.updateRefreshMenu();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy() {
        // Stops any running track info fetch so its callbacks do not touch a destroyed activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        String buildListeningText = null;
        boolean handled = false;
        boolean repeatSet = false;
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                // Refresh saves the scroll position and state first, then asks the manager to
                // rebuild the playlist from resources.
                this.savePreferences();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // A null message means these menu choices show no toast; they also leave handled
                // false, so they reach the superclass too.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices apply only with a playlist, and then count as handled.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    repeatSet = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    repeatSet = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    repeatSet = true;
                    break;
                }
                break;
            }
            case R.id.share: {
                buildListeningText = "";
                // Share prefers the service's now-playing text unless it is the no_track
                // placeholder, appending the URI for remote items; otherwise it describes the
                // playlist's current item, and with nothing at all falls back to the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        buildListeningText = this.getString(R.string.listening_to, new Object[] { currentTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (buildListeningText.length() > 0) {
                            buildListeningText += " ";
                        }
                        buildListeningText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    buildListeningText = this.buildListeningText(this.playlist.getCurrentItem());
                }
                if (buildListeningText.length() == 0) {
                    buildListeningText = this.getString(R.string.listening_to, new Object[] { AppNameResolver.resolve(this, this.themeColor) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", buildListeningText);
                this.startActivity(intent);
                handled = true;
                break;
            }
        }
        if (repeatSet) {
            handled = true;
        }
        else if (!handled && super.onOptionsItemSelected(menuItem)) {
            handled = true;
        }
        return handled;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Persists the scroll position and playlist state each time the screen leaves the
        // foreground.
        this.savePreferences();
        this.retainedForConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        // Each detail section shows its heading, line and text only when the value is non-empty;
        // otherwise all three are GONE (8) so no empty heading remains.
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The description section comes last, so after restoring the scroll the
                        // method returns early.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio264953.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        }
        else if (n == 3) {
            // Dialog 3 starts the fetch for pendingItem, choosing how by item kind.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                // For a live stream whose URI differs from lastBadHtml, MediaRequest queries the
                // stream; otherwise the dialog opens at once with empty stream data.
                if (pendingItem.source.isLive()) {
                    if (this.differsFromLastBad(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            public final void onTrackInfo(final StreamInfo streamInfo) {
                                Radio264953.this.showTrackInfo(pendingItem, streamInfo);
                            }
                            
                            // Errors clear the pending state and post the progress dialog removal
                            // through the handler so it runs on the handler's thread.
                            public final void onError(final String message, final int code) {
                                Radio264953.this.pendingTask = null;
                                Radio264953.this.pendingItem = null;
                                if (Radio264953.this.handler != null) {
                                    Radio264953.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio264953.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                            
                            public final void infoLoaded(final AudioItem audioItem, final StreamInfo streamInfo) {
                                Radio264953.this.showTrackInfo(audioItem, streamInfo);
                            }
                        };
                        final MediaRequest request = new MediaRequest(callback);
                        this.pendingTask = request;
                        request.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    this.showTrackInfo(pendingItem, StreamInfo.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    public final void onTrackInfo(final StreamInfo streamInfo) {
                        Radio264953.this.showTrackInfo(pendingItem, streamInfo);
                    }
                    
                    public final void onError(final String message, final int code) {
                        Radio264953.this.pendingTask = null;
                        Radio264953.this.pendingItem = null;
                        if (Radio264953.this.handler != null) {
                            Radio264953.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio264953.this.removeDialog(3);
                                }
                            });
                        }
                    }
                    
                    public final void infoLoaded(final AudioItem audioItem, final StreamInfo streamInfo) {
                        Radio264953.this.showTrackInfo(audioItem, streamInfo);
                    }
                };
                // Asset items are read from the app's assets under the playlist folder; for folder
                // radio and URI a.mp3 the path is radio/a.mp3, and with an empty folder just
                // a.mp3.
                if (pendingItem.isAsset()) {
                    final AssetInfoTask group = new AssetInfoTask(callback);
                    this.pendingTask = group;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = this.playlist.folder;
                        final String string = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                        group.execute(new AssetFileDescriptor[] { this.getAssets().openFd(string) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio264953.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is queried by URI through RemoteInfoTask.
                final RemoteInfoTask task = new RemoteInfoTask(callback);
                this.pendingTask = task;
                task.execute(new String[] { pendingItem.uri });
                return;
            }
            // With no pending item, such as after a restore without a fetch, the progress dialog
            // is removed through a posted call instead of during its own preparation.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio264953.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the context menu groups; a granted result sets the sound as
        // type 1, 2 or 4 for the item index held in pendingRingtoneType. Denied or empty results
        // do nothing, and the pending values are always cleared.
        switch (requestCode) {
            case 1: {
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    break;
                }
                this.setRingtone(this.pendingRingtoneType, 1);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    break;
                }
                this.setRingtone(this.pendingRingtoneType, 2);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    break;
                }
                this.setRingtone(this.pendingRingtoneType, 4);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist: an EXPANDED status expands again, and a SAVED one
        // reloads the saved file if under 24 hours old.
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Radio264953_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startLoadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item and all track info fields are saved so a recreated activity can reopen
        // the dialog or resume the fetch.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Player mode is read fresh from preferences on every start.
        this.playbackMode = PodcastPreferences.getPlayerMode(this);
        // Binds to AudioService with the START action and player type; flag 1 (BIND_AUTO_CREATE)
        // creates the service if needed, and bindPending blocks a second bind until onStop.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            final Intent intent = new Intent("com.mivorio.dev889414.app1043743.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, 1);
        }
        // Each receiver is registered once, for the audio, ringtone and playlist manager broadcast
        // actions respectively.
        if (this.audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Shows the current state straight away if the service is already bound.
        this.updateUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Radio264953_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds even when the connection was never confirmed, since bindService was called; the
        // flags are reset so onStart binds again.
        if (this.serviceBound || this.bindPending) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing the cached views makes the next setTrackTitle and updateUi look them up again
        // and rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshIndicator();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int n, final int textColor) {
        // -1 means no toolbar colour; the controls background is then left as is, but the theme
        // colours are still applied with the given text colour.
        if (n != -1) {
            this.toolbarColor = n;
            final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing telephony service counts as capable; phone type 0 (PHONE_TYPE_NONE) means the
        // device has no phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    private boolean canWriteSettings() {
        // Before API 23 no runtime write-settings grant exists, so access counts as granted.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // Creates the adapter the first time, then only swaps the playlist into it, keeping its
        // listeners.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio264953));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Restores the scroll position that savePreferences stored under listIndex.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Autoplay never interrupts playback: it plays only when the service is stopped, or
            // paused on another playlist. For example, with autoPlayTrack 2 and the service paused
            // on this playlist, nothing plays and the index is still cleared.
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }
    
    private SharedPreferences getPrefs() {
        // Preferences shared by the audio screens, separate from the per-activity
        // getPreferences(0) used for scroll position.
        return this.getSharedPreferences("com.mivorio.dev889414.app1043743.AudioActivity", MODE_PRIVATE);
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // A stored mode name wins; Enum.valueOf throws IllegalArgumentException for a name that is
        // not a ShuffleMode constant. Without one, the playlist's mode, then the service's, then
        // SEQUENTIAL is used.
        final String name = this.getPrefs().getString("PLAYLIST_MODE", null);
        if (name != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    /**
     * Applies the mode to this playlist and the service's playlist, which may be the same object,
     * then stores it with commit so it is written before returning.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Updates the service, this playlist and the stored REPEAT_MODE value, then optionally shows a
     * toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    private void updateUi() {
        // Only touches the controls when the service is playing this playlist; the title is
        // refreshed only after trackTitleView was cleared, by playTrack or onStop.
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    this.setTimeText("0:00");
                }
                // Starts the one-second position poll while playing.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }
    
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            // The current index is moved before the checks, so the row is selected even when
            // playback cannot start.
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that index and the service is
        // bound.
        if ((playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(currentIndex) : null) == null || this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", currentIndex);
        this.startService(intent);
        // Clearing the cached title view makes the next updateUi rewrite the title for the new
        // track.
        this.trackTitleView = null;
        // Without a binding, binds with the same play intent; otherwise refreshes the controls
        // immediately.
        if (!this.serviceBound) {
            this.bindPending = true;
            this.bindService(intent, this.playerConnection, 1);
        }
        else {
            this.updateUi();
        }
    }
    
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio264953_PlaylistManager.class);
        // A template playlist with path, modes and owner is handed to the manager, which fills it
        // from the resource arrays given below, saves it to the JSON file and reports
        // PLAYLIST_EXPANDED.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264953/radio_playlist_1043743_889414_264953";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio264953_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264953_track_files);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264953_track_titles);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264953_track_descriptions);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264953_track_types);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264953_playlist.json");
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshMenu();
    }
    
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.action.SAVE", null, this, Radio264953_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264953_playlist.json");
        // The manager takes the playlist through its static current-playlist slot, so it is set
        // before the SAVE request starts.
        Radio264953_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Maps the sound types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int n) {
        switch (n) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
        }
    }
    
    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and telephony for ringtones; the first failure shows a toast and nothing is sent. On success
     * SetRingtoneService receives the item, folder and type.
     */
    private void setRingtone(final int n, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(n)) {
                    item = this.playlist.getItem(n);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), 1).show();
                        return;
                    }
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), 1).show();
        }
    }
    
    /**
     * Stores the pending group and item, then explains the request; OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles,
     * while cancel or dismiss clears the pending values.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingRingtoneType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Radio264953.this.pendingRequestCode = -1;
                        Radio264953.this.pendingRingtoneType = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev889414.app1043743"));
                        Radio264953.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio264953.this.pendingRequestCode = -1;
                        Radio264953.this.pendingRingtoneType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio264953.this.pendingRequestCode = -1;
                Radio264953.this.pendingRingtoneType = -1;
            }
        });
    }
    
    /**
     * Builds title plus details in brackets: title Song, artist A and year 1999 give Song (A,
     * 1999); remote items add a space and the URI. Without a title the URI alone is used, and the
     * result is wrapped in the listening_to string.
     */
    private String buildListeningText(final AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String s;
                if (hasArtist || hasAlbum || hasYear) {
                    s = title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                else {
                    s = title;
                }
                string = s;
                if (audioItem.isRemote()) {
                    string = ((s.length() > 0) ? s + " " : s) + audioItem.uri;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    string = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { string });
    }
    
    private void showTrackInfo(final AudioItem pendingItem, final StreamInfo streamInfo) {
        // Clears the fetch state first, then does the dialog work through the handler because task
        // callbacks may arrive off that thread.
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio264953.this.removeDialog(3);
                    String shoutcast = "";
                    // With real stream data, the stream title is appended after two line
                    // separators, and the stream block lists status, current and unique listeners,
                    // peak, maximum and bitrate, one per line.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String property = System.getProperty("line.separator");
                        Radio264953.this.trackInfoTitle = pendingItem.title;
                        if (streamInfo.getTitle().length() > 0) {
                            Radio264953.this.trackInfoTitle = Radio264953.this.trackInfoTitle + property + property + streamInfo.getTitle();
                        }
                        shoutcast = Radio264953.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Radio264953.this.getString(R.string.metadata_current_listeners, new Object[] { streamInfo.currentListeners, streamInfo.uniqueListeners }) + property + Radio264953.this.getString(R.string.metadata_peak_listeners, new Object[] { streamInfo.peakListeners }) + property + Radio264953.this.getString(R.string.metadata_max_listeners, new Object[] { streamInfo.maxListeners }) + property + Radio264953.this.getString(R.string.metadata_bitrate, new Object[] { streamInfo.bitrate });
                    }
                    else {
                        Radio264953.this.trackInfoTitle = pendingItem.title;
                    }
                    Radio264953.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so their dialog sections stay hidden.
                    Radio264953.this.trackInfoArtist = "";
                    Radio264953.this.trackInfoAlbum = "";
                    Radio264953.this.trackInfoYear = "";
                    Radio264953.this.trackInfoDescription = pendingItem.description;
                    Radio264953.this.trackInfoScrollY = 0;
                    Radio264953.this.showingTrackInfo = true;
                    Radio264953.this.showDialog(2);
                    Radio264953.this.differsFromLastBad(pendingItem.uri);
                }
            });
        }
    }
    
    private boolean isPlayingPlaylist() {
        // Central check for whether the service's playlist is this screen's playlist; broadcasts,
        // buttons and the progress poll all depend on it.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached.
        return Radio264953.activityHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio264953_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 50 returns from the write-settings screen; if access is now granted, the saved
        // group and item continue to the storage permission step, otherwise the pending values are
        // dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.saveWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        // Looks up the title view lazily, since onStop and playTrack clear the cached reference.
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    private void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }
    
    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }
    
    private void updateRefreshMenu() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            // The refresh item's action view is expanded as the busy indicator; the deferred flag
            // is cleared because it has now been applied.
            this.startProgressWhenReady = false;
        }
        else {
            // the menu is not created yet; start the indicator once it is
            this.startProgressWhenReady = true;
        }
    }
    
    private void hideRefreshIndicator() {
        if (this.refreshMenuItem != null) {
            // Collapses the indicator and cancels any deferred start.
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    private void savePreferences() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            // The first fully visible row is stored; -1, as when no row is fully visible, is
            // stored as 0.
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    // The playback state name and current index are stored only when a playlist
                    // exists.
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    private void applyToolbarTheme(final int color) {
        // -1 takes the text colour from the toolbar theme, leaving defaultColor unchanged if the
        // theme attribute is missing; any other value is used directly.
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.defaultColor = color;
        }
        this.tintColor = this.defaultColor;
        final int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.defaultColor);
        }
        // SRC_IN filters tint each button icon's shape with defaultColor; the title and time text
        // use the same colour.
        final ImageView playButton = this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.defaultColor);
        }
        final TextView currentTime = this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.defaultColor);
        }
        final ImageView stopButton = this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void updatePlayPauseButtons(final boolean b) {
        // Pause is shown only while playing this playlist; play and pause swap between VISIBLE (0)
        // and GONE (8).
        final boolean showPause = b && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }
    
    /**
     * n is the context menu group and itemIndex the playlist row. Without storage permission, a
     * rationale dialog or a direct request follows, using the group as request code so
     * onRequestPermissionsResult can finish; with it, the group maps to sound type 1, 2 or 4.
     */
    private void saveWithPermission(final int n, final int itemIndex) {
        this.pendingRequestCode = n;
        this.pendingRingtoneType = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -2: {
                                Radio264953.this.pendingRequestCode = -1;
                                Radio264953.this.pendingRingtoneType = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio264953.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio264953.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Radio264953.this.pendingRequestCode = -1;
                                Radio264953.this.pendingRingtoneType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio264953.this.pendingRequestCode = -1;
                        Radio264953.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, n);
            return;
        }
        switch (n) {
            case 1: {
                this.setRingtone(itemIndex, 1);
                break;
            }
            case 2: {
                this.setRingtone(itemIndex, 2);
                break;
            }
            case 3: {
                this.setRingtone(itemIndex, 4);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }
    
    /**
     * The maximum age in milliseconds lets the manager decide whether the saved file is recent
     * enough to use.
     */
    private void startLoadPlaylist(final long n) {
        final Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.action.LOAD", null, this, Radio264953_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264953_playlist.json");
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }
    
    private boolean differsFromLastBad(final String s) {
        // A null URI never counts as differing.
        return s != null && !s.equals(this.lastBadHtml);
    }
    
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons and tells them apart by the which value: -1
        // positive, -2 negative.
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible.
    private void mergePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.init();
                // A service that already holds the new list object itself needs no re-indexing.
                // A service list that is not even
                // the same playlist is left untouched, and nothing is handed over.
                if (current != newPlaylist) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept if its item still matches the service's
                    // current item; otherwise the new list is searched for that item, then for its
                    // URI. For example, a current item at index 3 that moved to index 5 yields 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state over to the new list.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // The playlist is handed over even when the service had none.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }
    
    private boolean cacheFileExists(final String path) {
        // True only with a bound cache service, a non-empty name and an existing file at the
        // service's cache path.
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachePath(path)).exists();
    }
    
    private void stopBlinking() {
        // Leaves the time view visible, since the blinker may stop on an invisible phase.
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(0);
        }
    }
    
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    
    private void resetProgress() {
        // Looks up the seek bar if needed, zeroes it, and resets the time text.
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist.
            if (!Radio264953.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.STATE");
                intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new track's title, swaps to pause, stops blinking and
                    // zeroes the progress.
                    case Preparing: {
                        if (Radio264953.this.audioService != null) {
                            Radio264953.this.setTrackTitle(Radio264953.this.audioService.getNowPlayingText());
                        }
                        Radio264953.this.updatePlayPauseButtons(true);
                        Radio264953.this.stopBlinking();
                        if (Radio264953.this.seekBar != null) {
                            Radio264953.this.seekBar.setProgress(0);
                        }
                        Radio264953.this.setTimeText("0:00");
                        break;
                    }
                    // Stopped resets progress and blanks any title other than the no_track
                    // placeholder.
                    case Stopped: {
                        Radio264953.this.resetProgress();
                        Radio264953.this.updatePlayPauseButtons(false);
                        Radio264953.this.stopBlinking();
                        if (Radio264953.this.statusText != null && !Radio264953.this.statusText.equals(Radio264953.this.getString(R.string.no_track))) {
                            Radio264953.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio264953.this.updateUi();
                        Radio264953.this.updatePlayPauseButtons(true);
                        Radio264953.this.stopBlinking();
                        break;
                    }
                    // Paused shows play and starts the blink cue on the time view.
                    case Paused: {
                        Radio264953.this.updatePlayPauseButtons(false);
                        Radio264953.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change.
                final RecyclerView.Adapter adapter = Radio264953.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar to the broadcast position, or only updates the time text when
                // there is no seek bar.
                if (Radio264953.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                    Radio264953.this.seekBar.setProgress(position);
                    Radio264953.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                final int position = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                Radio264953.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; non-empty text is blanked when the
                // service is stopped and the title shows something other than that placeholder.
                if (text != null && text.length() != 0) {
                    if (Radio264953.this.audioService != null && Radio264953.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio264953.this.statusText != null && !Radio264953.this.statusText.equals(Radio264953.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = Radio264953.this.getString(R.string.no_track);
                }
                Radio264953.this.setTrackTitle(text);
                return;
            }
            // Track change broadcasts need no handling here; errors show their message as the
            // title.
            if (!"com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev889414.app1043743.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio264953.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = false;
            // Whether to update the service is decided before the field is replaced, so the
            // comparison uses the old playlist.
            if (loaded) {
                if (Radio264953.this.audioService != null && (Radio264953.this.audioService.getPlaylist() == null || Radio264953.this.audioService.getPlaylist().isSameAs(Radio264953.this.playlist))) {
                    updateService = true;
                }
                // Loaded playlists always get repeat OFF and the stored or current shuffle mode
                // before being merged, shown and saved back.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio264953.this.getShuffleMode();
                final Playlist playlist = Radio264953_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio264953.this.playlist = playlist;
                    Radio264953.this.playlist.repeatMode = repeatMode;
                    Radio264953.this.playlist.shuffleMode = shuffleMode;
                    Radio264953.this.mergePlaylist(Radio264953.this.playlist);
                    Radio264953.this.refreshPlaylistAdapter();
                    Radio264953.this.savePlaylist();
                    if (updateService) {
                        Radio264953.this.audioService.setPlaylist(Radio264953.this.playlist);
                        Radio264953.this.audioService.playerType = 3;
                    }
                    Radio264953.this.updateUi();
                    // Restarts the blink cue if the service was paused on this playlist.
                    if (Radio264953.this.audioService != null && Radio264953.this.isPlayingPlaylist() && Radio264953.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio264953.this.startBlinking();
                    }
                }
                return;
            }
            // With no saved playlist to load, the playlist is rebuilt from resources.
            if ("com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio264953.this.expandPlaylist();
                return;
            }
            // Same handling as a load, without saving here because the expand request asked the
            // manager to save after expanding; the refresh indicator is then hidden.
            if ("com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio264953.this.audioService != null && (Radio264953.this.audioService.getPlaylist() == null || Radio264953.this.audioService.getPlaylist().isSameAs(Radio264953.this.playlist))) {
                    updateService = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio264953.this.getShuffleMode();
                final Playlist playlist = Radio264953_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio264953.this.playlist = playlist;
                    Radio264953.this.playlist.repeatMode = repeatMode;
                    Radio264953.this.playlist.shuffleMode = shuffleMode;
                    Radio264953.this.mergePlaylist(Radio264953.this.playlist);
                    Radio264953.this.refreshPlaylistAdapter();
                    if (updateService) {
                        Radio264953.this.audioService.setPlaylist(Radio264953.this.playlist);
                        Radio264953.this.audioService.playerType = 3;
                    }
                }
                Radio264953.this.hideRefreshIndicator();
                return;
            }
            // Of the manager's error statuses, only an expansion failure changes the screen, by
            // hiding the refresh indicator.
            if (!"com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev889414.app1043743.Radio264953.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio264953.this.hideRefreshIndicator();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    // Brings the cache state of every playlist entry in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = Radio264953.this.playlist;
            boolean changed = false;
            // Runs only with a playlist and a bound cache service; otherwise the result is false
            // and no rows are redrawn.
            if (playlist != null && Radio264953.this.audioCacheService != null) {
                final boolean storageAvailable = NetworkUtils.isCacheAllowed();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (Radio264953.this.audioService != null) {
                    // When the service is on another playlist, the empty item is used so no row
                    // counts as current.
                    final boolean samePlaylist = Radio264953.this.playlist.isSameAs(Radio264953.this.audioService.getPlaylist());
                    final AudioItem currentItem = samePlaylist ? Radio264953.this.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = Radio264953.this.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each row so onStop's cancel ends the scan
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem track = Radio264953.this.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            final boolean isCurrent = track.isSameAs(currentItem);
                            if (Radio264953.this.audioCacheService.hasCacheEntry(uri)) {
                                final CacheItem cacheItem = Radio264953.this.audioCacheService.getCacheItem(uri);
                                // A pinned entry is unpinned when storage is unavailable or its
                                // file is gone; a downloaded but unpinned entry is pinned if its
                                // file exists, otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && Radio264953.this.cacheFileExists(cacheItem.fileName))) {
                                        Radio264953.this.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && Radio264953.this.cacheFileExists(cacheItem.fileName)) {
                                        Radio264953.this.audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        Radio264953.this.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed and
                                // the track is downloadable and not live; a row still marked
                                // playing or streaming that is not the current track is set to
                                // STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        Radio264953.this.audioCacheService.download(track.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    Radio264953.this.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left
                            // alone.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playStatus;
                                if (Radio264953.this.audioService.isPlaying()) {
                                    if (Radio264953.this.audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!Radio264953.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheState.PAUSED;
                                }
                                Radio264953.this.audioCacheService.updateStatus(uri, playStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player service only the pinned and downloaded reconciliation
                    // runs.
                    final int size = Radio264953.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem track = Radio264953.this.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            if (Radio264953.this.audioCacheService.hasCacheEntry(uri)) {
                                final CacheItem cacheItem = Radio264953.this.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && Radio264953.this.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    Radio264953.this.audioCacheService.setPinned(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && Radio264953.this.cacheFileExists(cacheItem.fileName)) {
                                        Radio264953.this.audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        Radio264953.this.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // Rows are redrawn only when an entry changed and the task was not cancelled.
            if (!this.isCancelled() && changed && Radio264953.this.recyclerView != null) {
                final RecyclerView.Adapter adapter = Radio264953.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
