/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView, controls an AudioService
 * through intents and a bound connection, and mirrors that service's local broadcasts in its
 * controls. The playlist is either built from resource arrays in onCreate or comes from
 * Radio264882_PlaylistManager. That manager answers LOAD, EXPAND and SAVE requests with broadcasts
 * and passes the Playlist through its static loaded-playlist slot. onStart binds the service and
 * registers receivers, and onStop must undo both. Ringtone actions pass a write-settings check and
 * then a storage permission check, and track info runs progress dialog 3, then a background task,
 * then dialog 2.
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
 * Acts as its own click listener for the play, pause and stop buttons, and as the adapter's
 * item-click and context-menu listener, so every row tap and long-press lands in onItemClick,
 * onCreateItemContextMenu and onContextItemSelected below.
 */
public class Radio264882 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of this class; isParentReachable asks it whether this activity is
     * reachable under the "material" key.
     */
    private static MivorioActivity.ActivityState themeChecker = new MivorioActivity.ActivityState();

    /**
     * Swatch colour received in onToolbarSwatchReady; it becomes the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent so
     * onSaveInstanceState can store it under StatusText. The Stopped and NOW_PLAYING_TEXT_CHANGED
     * handlers compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy; onServiceDisconnected
     * leaves it set, so code checks serviceBound or null as each case needs.
     */
    private AudioService audioService;
    /**
     * Registered in onStart only while null and unregistered and nulled in onStop, so a second
     * onStart without an onStop cannot register it twice. The two receivers below follow the same
     * pattern.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the download, delete and download-and-play actions fall back to starting
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate; onStart and onStop dereference it without a check, so it must exist before
     * the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask syncTask;

    // Views used by the track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is read from the live scroll view in
     * onSaveInstanceState, restored in onCreate, and applied after layout in onPrepareDialog. It
     * is reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; for each section, a null or empty value
     * hides its heading, divider line and text in onPrepareDialog. They survive recreation through
     * the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable
     * under GettingTrackInfo, and onCreate treats its presence as an info dialog being restored.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so cancelling dialog 3 or destroying the activity can cancel it;
     * result callbacks set it back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * URL that hasChangedHtml compares against; a live item whose URI equals it skips the stream
     * request and shows empty stream info instead. Saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when the track type and file arrays describe an expandable playlist. It decides whether
     * onCreate loads through the manager, whether onStop saves, and whether onRestart reloads or
     * re-expands.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate; when true, the first service connection or updateAdapter call
     * plays track 0 and then clears it.
     */
    private boolean autoPlayFirst;
    /**
     * Set when a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose action view is expanded to show progress. It is null until
     * onCreateOptionsMenu runs, and stays null when the refresh item is removed because
     * needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the options menu existed; onCreateOptionsMenu
     * replays it, and stopRefreshProgress clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheController retainedState;
    /**
     * The view fields below are found lazily with findViewById on first use. onStop drops seekBar
     * and trackTitleView so they are looked up again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it from AppNameResolver.getAppNameResId; share actions pass it to
     * AppNameResolver.resolve for the fallback text.
     */
    int themeColor = -1;
    /**
     * Pending ringtone-style request: type 1 ringtone, 2 notification sound, 3 alarm, and -1 for
     * none. The type also serves as the permission request code. Both fields are set together and
     * reset together after every outcome, so a stale index cannot be reused.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * One Toast is created on first use and its text replaced afterwards, so showToast never
     * builds a second one.
     */
    private Toast toast = null;
    /**
     * Default colour for the control icons and texts until applyIconColor assigns one from the
     * theme or toolbar swatch.
     */
    private int iconColor = 0xdfffffff;
    private int toolbarIconTint = 0xdfffffff;
    /**
     * serviceStarting is set when bindService is issued and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true,
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Ringtone, notification and alarm entries are added to a row's context menu only when their
     * flag is true, and the selection handler checks the flag again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Toggled on each blink tick to alternate the elapsed-time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so task callbacks use it to post dialog work back onto the thread
     * that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none. It is consumed
     * once, by whichever of onServiceConnected or updateAdapter first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection, reconciles the activity's playlist with the service's, then plays any pending
     * auto-play track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; get() can yield null, which is
            // why the steps below test audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls first, so title, time and buttons reflect the service before
            // the playlist reconciliation below.
            updatePlaybackUi();
            // For a paused track of this playlist, stopBlink starts the blink controller, so the
            // frozen elapsed time blinks.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlink();
            }
            // If the service already holds a non-empty playlist that isSameAs ours, the service's
            // instance is adopted so both sides share indexes and state. If the service holds
            // nothing or an empty list, ours is handed over. If it holds a different non-empty
            // playlist, both are left as they are.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending track from the intent wins over autoPlayFirst; the return keeps track
                // 0 from also being started. Example: AutoPlayTrack=4 plays index 4, then both
                // flags are reset.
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
        public final void onServiceDisconnected(ComponentName name) {
            // Only clears the bound flag; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; it makes the service use audio_cache.dat and then merges
     * this screen's own cache file into it, so the merge targets the selected cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio264882_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The retained cache controller state is dropped together with the connection.
            retainedState = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        // Each tick shows or hides the time view according to blinkVisible and then flips the
        // flag; how often ticks come is up to BlinkController.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service position and re-posts itself one
     * second later only while the service is playing, so it stops by itself after a pause or stop.
     * A position of -1 means none and displays as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the view ties the next tick to that view's message queue. The
                        // branch below does the same through currentTimeView when no seek bar
                        // exists.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the listening_to sentence for one item: "title (album, artist, subtitle)" with absent
     * parts dropped, plus the URI for remote items. Without a title, the URI alone is used.
     * Example: title "A", no album, artist "B", shoutcast "C" gives "A (B, C)".
     */
    private String getNowPlayingText(AudioItem current) {
        String info = "";

        if (current != null)
        {
            String title, album, artist, subtitle;

            title = current.title;
            if (title != null && title.length() > 0)
            {
                album = current.album;
                artist = current.artist;
                subtitle = current.shoutcast;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
                // The parentheses are added only when at least one of album, artist or subtitle is
                // non-empty, so a bare title has no "()".
                if (hasAlbum || hasArtist || hasSubtitle)
                {
                    info = title + " (";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += ", " + artist;
                        }
                        if (hasSubtitle) {
                            info += ", " + subtitle;
                        }
                    }
                    else if (hasArtist) {
                        info += artist;
                        if (hasSubtitle) {
                            info += ", " + subtitle;
                        }
                    }
                    else if (hasSubtitle) {
                        info += subtitle;
                    }
                    info += ")";
                }
                else {
                    info = title;
                }

                // Append the URL for link items.
                if (current.isRemote()) {
                    if (info.length() > 0)
                        info += " ";
                    info += current.uri;
                }
            }
            else {
                // An item without a title falls back to its URI; if that is empty too, info stays
                // "".
                title = current.uri;
                if (title != null && title.length() > 0)
                    info = current.uri;
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Records the pending type and index first, because both the rationale dialog and
     * onRequestPermissionsResult finish the request later from these fields. If storage write
     * access is already granted, it starts the ringtone job at once and clears the pending state.
     */
    private void checkStoragePermission(int type, int trackIndex) {
        int permission;
        permissionRequestType = type;
        permissionTrackIndex = trackIndex;
        permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Denied case: either explain first through a confirm dialog or request directly; in both
        // cases the outcome arrives in onRequestPermissionsResult with the type as request code.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    // OK requests the permission using the stored type, which is
                                    // still set because the dialog shows before any reset.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Radio264882.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;

                                    // Cancel deliberately falls through to default, so both clear
                                    // the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancelled.
                                    default:
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelled.
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            // Permission check failed - result will be returned when the request is completed
            return;
        }

        // Permission is available - call startSetRingtone().
        switch (type) {
            // Maps request type to the RingtoneManager constant; onRequestPermissionsResult uses
            // the same 1, 2, 3 mapping, so the two must change together.
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reached only on the granted path; the other paths return early and clear the pending
        // fields in their callbacks.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the JSON playlist file, passing maxAge in
     * milliseconds. onCreate and onRestart pass 86400000 (24 hours). The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PLAYLIST_NOT_LOADED leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;

        intent = new Intent("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.action.LOAD", null,
                this, Radio264882_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264882_playlist.json");
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from a stream-info callback. The pending fields are cleared at once, and the dialog
     * work is posted to the handler: remove progress dialog 3, fill the fields, reset scroll, and
     * show dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's, which may be
     * separate objects. It persists the mode name under PLAYLIST_MODE with a synchronous commit,
     * and shows a toast only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        Playlist p;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        p = (audioService != null ? audioService.getPlaylist() : null);
        if (p != null) {
            p.shuffleMode = mode;
        }
        prefs = getPrefs();
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode for repeat mode, stored under REPEAT_MODE. A later
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast assigns getRepeatMode(), which returns OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Fills the dialog fields from stream info. With real info, the title becomes the item title,
     * a blank line, then the stream title. The shoutcast block lists online status, current and
     * unique listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
     * always blanked, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Reference comparison with the StreamInfo.empty() value that onPrepareDialog passes when
        // a request is skipped, so that value is treated like null.
        if (info != null && info != StreamInfo.empty()) {
            String property = System.getProperty("line.separator");
            // If the stream reports an empty title, the item title stands alone without blank
            // lines.
            trackInfoTitle = info.getTitle().length() > 0
                    ? item.title + property + property + info.getTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(property)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(property)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(property)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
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
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back-press and outside taps, which press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows pause only when isPlaying is true and the service is playing this screen's playlist;
     * every other case shows play, so the two buttons are never visible together.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentPlaylist()) {
            if (playButton == null)
                playButton = findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.GONE);
            if (pauseButton == null)
                pauseButton = findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        }
        else {
            if (playButton == null)
                playButton = findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);
            if (pauseButton == null)
                pauseButton = findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves a cache file name to a path through the cache service and tests it on disk; it
     * returns false with no service or an empty name. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean isCachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * True for any non-null URL other than lastBadHtml; while lastBadHtml is null, every non-null
     * URL counts as changed.
     */
    private boolean hasChangedHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen for
     * this package with request code 50. onActivityResult re-checks the grant and continues to
     * checkStoragePermission; cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestType = type;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Start the permission activity
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev889414.app1043743"));

                                startActivityForResult(settingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancelled.
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelled.
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands p to the service as its playlist. The service's current track is carried into p when
     * the service holds a playlist that is not p itself but isSameAs p.
     * The stored index is kept if it still points at the playing item; otherwise the item is
     * looked up, then its URL. The service's playback state is copied into p before the hand-over.
     */
    private void applyPlaylist(Playlist p) {
        // Holds the index to carry into p; -1 means the current item could not be located.
        int currentTrack;
        AudioItem current;

        if (audioService != null && p != null) {
            Playlist cur = audioService.getPlaylist();
            if (cur != null) {
                Playlist.init();
                if (cur != p) {
                    // A different playlist makes the method return before setPlaylist, so the
                    // service keeps playing its own list untouched.
                    if (!cur.isSameAs(p))
                        return;
                    currentTrack = cur.getCurrentIndex();
                    // The stored index is trusted only if it still points at the item the service
                    // is playing. Example: index 2 holds item X, the service plays X, and index 2
                    // is kept.
                    if (currentTrack == -1 || !AudioItem.areSame(cur.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        current = audioService.getCurrentItem();
                        if (current != null) {
                            // Otherwise the playing item is searched in p, first as an item and
                            // then by URI. Example: X found at 5 in p makes p's current index 5.
                            currentTrack = p.indexOf(current);
                            if (currentTrack == -1) {
                                currentTrack = p.indexOf(current.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or out of range leaves p's own current index unchanged.
                    if (p.isValidIndex(currentTrack)) {
                        p.setCurrentIndex(currentTrack);
                    }
                }
                // Reached both when cur is p itself and when it is an equivalent list; when the
                // service had no playlist, p is handed over without copying any state.
                p.playbackState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages; later messages replace the text of the same Toast instead of
     * creating new ones.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means "take the text colour of the toolbar_theme attribute"; if that
     * attribute resolves to 0, iconColor keeps its previous value. The resulting colour tints the
     * play, pause and stop icons with SRC_IN and colours the title and time texts.
     */
    private void applyIconColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        toolbarIconTint = iconColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // Accent colour from the toolbar theme, given iconColor as the second argument;
            // without a toolbar theme the tint equals iconColor.
            toolbarIconTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
        }
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(iconColor);
        }
        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(iconColor);
        }
        ImageView stopIcon = findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates in order: external storage mounted, a playlist exists, the index gives an item,
     * the item is not a live stream, and the device has a phone when the type is a ringtone. Each
     * failure shows a long toast and stops. Otherwise SetRingtoneService gets the item, playlist
     * folder and type.
     */
    private void startSetRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused, with the ringtone type name in the message.
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need telephony; notification and alarm sounds pass this check
                    // without a phone.
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the local current index, then takes the item from the adapter, so index must be valid
     * for the adapter. It hands the playlist to the service and sends the play action with
     * TRACK_INDEX. Nothing starts while the service reference is null.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            Intent intent;

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi rewrite the title,
            // because updatePlaybackUi only sets it while trackTitleView is null.
            trackTitleView = null;

            // After a disconnect or onStop the service is re-bound with the same intent, and
            // onServiceConnected then refreshes the UI; when already bound the UI is refreshed
            // here.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Stores the text before touching the view, so statusText reflects the latest title even when
     * the layout has no title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Repeat mode given to each playlist arriving from the manager; it is always OFF, whatever
     * setRepeatMode stored before.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value; the callers
     * here pass only the three RingtoneManager constants.
     */
    private String getRingtoneTypeName(int type) {
        int stringResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }

    /**
     * Lower-cases the fixed prefix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist skeleton with fixed path, automatic expansion, current shuffle and repeat
     * OFF, and parks it in the manager's static slot before sending EXPAND. The resource array ids
     * and the save-after-expanding flag go with the intent. Refresh progress is shown until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264882_PlaylistManager.class);

        // The skeleton must be stored with setLoadedPlaylist before startService, so the slot is
        // filled when the service handles EXPAND.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264882/radio_playlist_1043743_889414_264882";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist p = expander.build();
        Radio264882_PlaylistManager.setLoadedPlaylist(p);

        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264882_track_files);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264882_track_titles);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264882_track_descriptions);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264882_track_types);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264882_playlist.json");
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first call and later only swaps in the current playlist. It then
     * scrolls to the saved listIndex (default 0) and runs any pending auto-play. It does nothing
     * without a RecyclerView.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio264882));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's own preference file, separate from getPrefs, and
        // savePlaybackState writes listIndex to it.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            // The pending track plays only when the service is stopped, or paused on a different
            // playlist, so a playing service or a pause in this list is not interrupted. The
            // request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending track or autoPlayFirst, the method stops here and touches
                // neither flag.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE, written by setPlaylistMode and
     * setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev889414.app1043743.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves shuffle mode from the activity's playlist first, then the service, and SEQUENTIAL
     * last; mode starts as null, so the fallback block always runs.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null)
        {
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
     * Writes the first fully visible row (0 when none is fully visible), plus the playlist's
     * playback state and current index, to the activity preferences with a synchronous commit.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        int firstVisibleIndex;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1)
                firstVisibleIndex = 0;
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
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
     * Gate for most UI updates and for AudioServiceReceiver: true only when a service is known and
     * its playlist isSameAs the one shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Ends blinking: stops the blink controller and forces the time visible, since a tick may have
     * left it hidden.
     */
    private void startBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23, writing system settings needs Settings.System.canWrite; on older releases this
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view as a progress indicator if the menu exists; otherwise it
     * sets startProgressWhenReady so onCreateOptionsMenu expands it later.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Zeroes the seek bar, looking it up first if needed, and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh progress and cancels any deferred request, so a later menu creation
     * does not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the controls only when the service is playing this screen's playlist. With a track
     * loaded it sets the title (if not cached), shows the position, and schedules progressUpdater
     * one second later while playing. Without a track it shows 0:00. The play/pause buttons follow
     * the service state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Parks the current playlist in the manager's static slot and then sends SAVE with the JSON
     * file name; the slot is filled before the intent goes out.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.action.SAVE", null,
                this, Radio264882_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264882_playlist.json");
        Radio264882_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blink controller, so the elapsed time begins blinking; called for paused tracks.
     */
    private void stopBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; a valid row starts
     * playing at once.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id carries the track index, and
     * onContextItemSelected decodes both. Group 6 is info, 1 ringtone (also needs a phone), 2
     * notification sound, 3 alarm and 4 share. No entries are added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type reported to the analytics helpers of the base activity.
        return getString(R.string.Radio264882_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Answered by the shared themeChecker for the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen; the grant is re-checked with
     * canWriteSettings, not read from resultCode. If granted with a request still pending, the
     * flow continues to the storage permission check; otherwise the pending request is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                    checkStoragePermission(permissionRequestType, permissionTrackIndex);
                }
            } else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control clicks. Play hands the playlist to the service and plays its current index,
     * or 0 without a playlist. Previous and next go to the service when it plays this list, and
     * otherwise only move the local cursor and redraw rows. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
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
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays another list, the buttons just move this playlist's cursor
            // without starting playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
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
            if (isPlayingCurrentPlaylist()) {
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
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it back to
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // With no playlist the cycle starts from OFF, so the first tap asks for ONE_TRACK.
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

    /**
     * Decodes the entry: item id is the track index and group id the action; id -1 goes to the
     * superclass. Groups 1 to 3 check write-settings access before storage permission. Groups 11
     * to 19 cover download, play, pause, stop, reset and cache deletion. An enabled-flag or lookup
     * check that fails breaks out and still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info only sets pendingItem and shows dialog 3; that dialog's onPrepareDialog starts the
        // actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.source.isLive();
                    pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Without write-settings access the user is sent to the system screen first, and
            // onActivityResult later resumes with checkStoragePermission using the stored type and
            // index.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String info = getNowPlayingText(track);
                            // A non-empty info means the item produced text; otherwise the app
                            // name from AppNameResolver fills the listening_to sentence.
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to, AppNameResolver.resolve(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Download-then-play: builds a play intent carrying track index, playlist id, manager
            // prefix, title and a PendingIntent that reloads the playlist, and wraps it in a
            // PendingIntent for the cache to fire once the download finishes. Separate IdGenerator
            // request codes keep the two PendingIntents from matching each other, since extras are
            // ignored when PendingIntents are compared.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                        int requestId = IdGenerator.next();
                        Playlist savedPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev889414.app1043743.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
                        if (savedPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_ID", savedPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264882_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio264882_PlaylistManager.createLoadIntent(this, "Radio264882_playlist.json");
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With a bound cache service the download starts directly; otherwise
                            // an explicit DOWNLOAD intent carries the URI, the autoplay flag and
                            // the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download without playing, refused for items that are not downloadable or are live
            // streams.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current index of the playlist the
            // service is playing; other rows fall through and are still reported as handled.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Reset position: for the service's current track it resets the player position and
            // the cached progress; for another row it resets only the cached progress, which needs
            // the cache service. Rows are redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean resetData = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        resetData = true;
                    }
                    else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(itemId), 0);
                        resetData = true;
                    }
                    if (resetData) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(track.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", track.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the controls stub, wires the buttons and list, and restores saved dialog, title and
     * menu state. It reads AutoPlayTrack from the intent, then gets a playlist. If the manager is
     * idle, an expandable playlist is loaded through it, and any other is built from resource
     * arrays and shown at once. If the manager is busy, its pending broadcast will deliver the
     * playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264882_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so no empty space is left.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        // The layout must contain R.id.recycler; it is used without a null check here and in
        // several handlers.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppNameResolver.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Key strings here must match those in onSaveInstanceState exactly, including
            // LastBad7Html and StartProgressWhenActionReady.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running at save time also counts as restoring the info dialog,
            // which makes the load below pass 0 instead of the 24-hour age.
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        if (!Radio264882_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264882_track_types,
                    R.array.Radio264882_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes 86400000 ms (24 hours) normally and 0 when the info dialog is showing or
                // being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists need no service round trip: the expander is filled
                // directly from the four resource arrays, and the adapter is bound at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264882/radio_playlist_1043743_889414_264882";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Radio264882_track_files,
                        R.array.Radio264882_track_titles,
                        R.array.Radio264882_track_descriptions,
                        R.array.Radio264882_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start during a manager run, both flags are recomputed from the
                // arrays; after recreation they keep the restored values.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264882_track_types,
                        R.array.Radio264882_track_files);
            }
            // Shows progress for an expansion already running; it is deferred until the menu
            // exists.
            if (Radio264882_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the icon colour from the toolbar theme until onToolbarSwatchReady supplies one.
        applyIconColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info view, whose buttons and cancel clear showingTrackInfo;
     * 3 is an indeterminate progress dialog. onPrepareDialog runs before each showing and fills or
     * starts them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling while a task runs cancels it with interruption and
                            // removes dialog 3, so the next showDialog(3) builds a fresh dialog.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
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
     * Inflates the options menu, pins the share action to the toolbar or removes it, and keeps the
     * refresh action only when needRefreshAction is set. A progress request deferred by
     * startRefreshProgress is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same content layout used by onCreate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops the pending item and service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu handling. Refresh saves the scroll and playback state, then re-expands the
     * playlist. Share prefers the service's now-playing text, skipping the no_track placeholder
     * and adding the URI of a remote item. Failing that it uses the local current item, and last
     * the app name. Both shuffle cases leave handled false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The toast is shown for every selection of this item, whatever the playback
                // state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String info = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        // The service's placeholder text for no track is excluded, so it is never
                        // shared as a track name.
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            info = getString(R.string.listening_to, title);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isRemote()) {
                            if (info.length() > 0) {
                                info = info + " ";
                            }
                            info = info + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        info = getNowPlayingText(playlist.getCurrentItem());
                    }
                    String text = info.length() == 0
                            ? getString(R.string.listening_to, AppNameResolver.resolve(this, themeColor)) : info;
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(shareIntent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves scroll and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it copies the trackInfo fields into the inflated view, hiding each section
     * whose value is empty. For dialog 3 it starts the fetch suited to pendingItem: stream info
     * for live items, embedded tags for assets, or a remote lookup otherwise. Every result is
     * posted to the handler before dialogs change.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections follows the same rule: the heading, divider line and
                // text become VISIBLE together when the value is non-empty and GONE together
                // otherwise.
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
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
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get stream statistics unless their URL equals lastBadHtml; in that
                // case StreamInfo.empty() is shown at once, and setTrackInfo treats it as no
                // information.
                if (item.source.isLive()) {
                    if (hasChangedHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        MediaRequest task = new MediaRequest(listener);
                        // Stored before execute, so cancelling dialog 3 can reach the running
                        // request.
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist,
                                            final String year) {
                        // Clears the pending fields on the callback's thread, then does all dialog
                        // changes on the handler.
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // Falls back to the item's own title when the tags have none;
                                    // shoutcast is blanked because tag info never has stream
                                    // statistics.
                                    trackInfoTitle = (title != null && title.length() > 0 ? title : item.title);
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist.folder;
                        // Asset path is the playlist folder, a slash and the item URI when the
                        // folder is non-empty. Example: folder "a" and URI "b.mp3" give "a/b.mp3";
                        // a null or empty folder leaves "b.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the handler.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code equals the pending type, so 1, 2 and 3 start the matching ringtone job with
     * the stored index if the first result is granted. A denial does nothing visible, and other
     * codes go to the superclass. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * When coming back to an expandable playlist, resets the ad helper and checks the manager's
     * stored status: EXPANDED triggers another expansion, and SAVED reloads the file with the
     * 24-hour age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio264882_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores dialog, title and menu flags under keys that onCreate reads back. The scroll offset
     * is taken from the live view only while the info dialog is showing; otherwise the key is
     * absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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

    /**
     * Reads the player mode, binds AudioService with the START action unless a binding exists or
     * is under way, and registers the three receivers on the in-process LocalBroadcastManager. The
     * final updatePlaybackUi does nothing until a service reference exists.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceStarting) {
            Intent intent;

            // Set before bindService, so a repeated onStart before the connection arrives does not
            // bind again.
            serviceStarting = true;
            intent = new Intent("com.mivorio.dev889414.app1043743.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        if (audioReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev889414.app1043743.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters each receiver, drops the cached
     * views and collapses the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio264882_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // serviceStarting is included because a bindService call must be matched by unbindService
        // even if the connection never arrived.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged, while the text colour is always
     * forwarded. applyIconColor treats -1 there as "use the theme colour".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyIconColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Monitor setting of a new ringtone from the service.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Monitor playlist loading and saving.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Reacts to manager broadcasts. LOADED adopts the loaded playlist, reconciles it with the
         * service, rebinds the adapter and saves it again. NOT_LOADED falls back to expanding from
         * resources. EXPANDED adopts the list without re-saving and ends the refresh progress.
         * ERROR parses the status name.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = false;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist p;

                // Decided before the playlist field is replaced: the service counts as following
                // this screen when it has no playlist or its playlist isSameAs the previous local
                // one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isPlaying = true;
                }

                repeatMode = getRepeatMode();
                // getPlaylistMode runs while the old playlist is still in the field, so its
                // shuffle mode carries over to the new one; repeat is reset to OFF.
                shuffleMode = getPlaylistMode();
                p = Radio264882_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    // When the service was following this screen, it gets the new playlist, even
                    // where applyPlaylist returned early.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused track of the new list starts the blinking time, as on service
                    // connection.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlink();
                    }
                }
            }
            else if ("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist p;

                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isPlaying = true;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();
                p = Radio264882_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    updateAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager produced no playlist, so the refresh progress is
                // always closed after an expansion broadcast.
                stopRefreshProgress();
            }
            else if (!"com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev889414.app1043743.Radio264882.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes the UI, by ending the
                    // refresh progress.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);

                    switch (ps)
                    {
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
        }
    }

    // Monitor state changes in the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action;

            action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED".equals(action)) {
                String state;

                state = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.STATE");
                intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 0);
                // valueOf fails for a missing or unknown state string. Preparing shows pause, zero
                // progress and the new title; Stopped resets progress and blanks a real title;
                // Playing refreshes everything; Paused shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlink();
                        // The no_track placeholder is kept on stop; any real title is replaced
                        // with an empty string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;

                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, which shows as 0:00.
                    seekPosition = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekPosition = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped and a
                // real title was showing, non-empty text is replaced by "", so a stopped player
                // shows no stale title.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev889414.app1043743.broadcast.ERROR".equals(action)) {
                String errorMessage;

                // Only a non-null message replaces the title.
                errorMessage = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player and the cached files.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it immediately on the
         * worker thread.
         */
        Radio264882 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            int itemIndex, count;
            AudioItem item;
            boolean wifiAvailable, mobileAvailable;
            boolean isPlaying, nonCurrentItem;
            boolean wasAdapterChanged = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                wifiAvailable = NetworkUtils.isCacheAllowed();
                mobileAvailable = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item is compared instead
                    // of its current item.
                    AudioItem current = (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    count = activity.playlist.size();
                    // isCancelled is checked on every iteration, so a cancel from onStop ends the
                    // pass between items.
                    for (itemIndex = 0; itemIndex < count && !isCancelled(); ++itemIndex)
                    {
                        item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String url = item.uri;
                            nonCurrentItem = !item.isSameAs(current);
                            if (activity.cacheService.hasCacheEntry(url)) {
                                CacheItem ci = activity.cacheService.getCacheItem(url);
                                // Pinned entries stay pinned only while Wi-Fi caching is allowed
                                // and the cached file still exists.
                                if (ci.pinned)
                                {
                                    if (!(wifiAvailable && activity.isCachedFileExists(ci.fileName)))
                                    {
                                        activity.cacheService.setPinned(url, false);
                                        wasAdapterChanged = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (wifiAvailable && activity.isCachedFileExists(ci.fileName))
                                    {
                                        activity.cacheService.setPinned(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    wasAdapterChanged = true;
                                }

                                CacheItem.CacheState cs = ci.state;
                                // QUEUED entries start downloading where downloads are allowed (on Wi-Fi).
                                // PLAYING or STREAMING entries that are not the service's current
                                // track become STOPPED.
                                if (mobileAvailable && cs == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLive())
                                        activity.cacheService.download(item.uri);
                                }
                                else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || nonCurrentItem))
                                {
                                    activity.cacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                    wasAdapterChanged = true;
                                }
                            }

                            // The service's current item of this playlist gets STREAMING or
                            // PLAYING while playing, and PAUSED while paused; a stopped service
                            // leaves its state alone.
                            if (isPlaying && !nonCurrentItem)
                            {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.updateStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.updateStatus(url, CacheItem.CacheState.PLAYING);
                                    wasAdapterChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.updateStatus(url, CacheItem.CacheState.PAUSED);
                                    wasAdapterChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pin pass runs; continue skips items that need no
                    // change, so wasAdapterChanged stays false for them.
                    count = activity.playlist.size();
                    for (itemIndex = 0; itemIndex < count && !isCancelled(); ++itemIndex) {
                        item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasCacheEntry(url)) {
                                CacheItem ci = activity.cacheService.getCacheItem(url);
                                if (ci.pinned) {
                                    if (wifiAvailable && activity.isCachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(url, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiAvailable && activity.isCachedFileExists(ci.fileName)) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                wasAdapterChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed as an Object because the task is declared with raw types.
            return new Boolean(wasAdapterChanged);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread, where the adapter may be notified; a cancelled task or an
         * unchanged result leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Refresh the view. Only the visible views are updated.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
