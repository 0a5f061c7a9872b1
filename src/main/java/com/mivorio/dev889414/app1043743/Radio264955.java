/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the list, the play/pause/stop buttons, the track title and the elapsed time in step with
 * the service's local broadcasts. The playlist is either built directly from resource arrays in
 * onCreate or, when those arrays mark it as expandable, loaded, expanded and saved by
 * Radio264955_PlaylistManager, which hands the result back through a static current playlist and a
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. The playlist field, audioService and the bound
 * and starting flags are shared by every callback: onStart binds the player service and registers
 * three local receivers, and onStop saves the playlist, unbinds and unregisters them. Context-menu
 * actions set ringtones through a permission chain that ends in SetRingtoneService, share a track
 * as plain text, manage audio cache downloads, and show a track info dialog whose data comes from
 * background tasks.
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

public class Radio264955 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    private static boolean enabled = true;

    /**
     * Background colour of the music controls; set from the palette swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; saved under "StatusText" and compared with the no_track
     * string when playback stops or the now-playing text changes.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Registered once per start in onStart and unregistered and nulled in onStop; the null check
     * in onStart is what prevents a second registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference so a stopped
     * activity has no task running against it.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState and
     * reapplied by a posted scrollTo after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The track info fields below fill dialog 2 in onPrepareDialog and are saved in
     * onSaveInstanceState so a recreated activity shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched for dialog 3; saved as "GettingTrackInfo" so a
     * recreated activity knows a lookup was running, and cleared when the result arrives or the
     * lookup is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task; the progress dialog's cancel handler and onDestroy cancel it, and
     * each result path sets it back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against a live item's URI by isDifferentFromLastError; a match skips the network
     * lookup and shows empty stream info. Saved under "LastBad7Html".
     */
    volatile String lastErrorHtml;

    /**
     * True when the resource arrays describe a playlist the manager service has to expand; it
     * decides whether onStop saves the list to file and whether onRestart reloads or re-expands
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the service and the playlist are ready; consumed by
     * the service connection or updatePlaylistAdapter, whichever gets there first.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Static, so one helper is shared by every instance of the activity; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ActivityState activityHelper = new MivorioActivity.ActivityState();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu holds the refresh item; its action view is expanded to
     * show refresh progress and collapsed to end it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was asked for before the menu existed; onCreateOptionsMenu
     * replays it once the item is available, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; both of its buttons clear it, and onCreate uses it to
     * choose the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the RecyclerView; it is replaced by the service's own instance when both
     * describe the same playlist, or by the manager's copy after a load or expand.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingLoader;

    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 marks "not set yet"; onCreate fills it from AppNameResolver, and it is later passed back
     * to AppNameResolver.resolve for the share fallback text.
     */
    int themeColor = -1;

    /**
     * Together these describe a ringtone request waiting for a permission: the code is the context
     * menu group (1 ringtone, 2 notification, 3 alarm) and the type is the playlist index. Both
     * are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the toast
     * already shown.
     */
    private Toast toast = null;
    /**
     * Starting colours only; applyToolbarTheme overwrites them in onCreate and again when the
     * toolbar swatch arrives.
     */
    private int baseThemeColor = -536870913;
    private int accentThemeColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceStarting is set before
     * bindService so onStart does not bind a second time while the connection is still pending.
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Each of these flags gates both adding its entry in onCreateItemContextMenu and acting on it
     * in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Alternated by the blink runnable so the elapsed time flashes.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, which is the main thread; task callbacks
     * post dialog work through it so views are touched on that thread.
     */
    private final Handler handler = new Handler();
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 for none; it takes priority over
     * autoPlayPending and is reset to -1 after one use.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Connection to AudioService; on connect it reconciles this activity's playlist with the one
     * the service already holds and then performs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through a reference held by the binder; the get result may be
            // null, which is why later steps check audioService before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons from the service's current state before the
            // playlists are reconciled.
            updateNowPlayingUi();

            // Reconnecting to this playlist while it is paused stops the blinking so the elapsed
            // time stays visible.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.stop();
                    }
                }
            }

            // Three cases: the service holds a non-empty playlist that is the same as ours, so our
            // field adopts the service's instance and both share index and state; the service's
            // playlist is null or empty, so ours is handed over; or it holds a different non-empty
            // playlist, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over the generic autoplay of track 0;
                // both markers are cleared so a later reconnection does not start playback again.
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
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    /**
     * Connection to the cache service; nothing in this class calls bindService with it, so it
     * reacts only if that happens elsewhere.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, so the following merge call on the
            // activity's own cache file runs with it in place.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio264955_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Flashes the elapsed time: each tick applies blinkVisible and then flips it, so with the
     * starting value false the first tick hides the text and the next shows it again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Pulls the playback position from the service and shows it on the seek bar and time text,
     * rescheduling itself every 1000 ms only while the service is playing, so it stops on its own
     * after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    // A position of -1 means the service has none, so the time is shown as 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Rows with an item get its title as header plus the track info entry (group 6); a
                // missing item falls back to a generic header with no info entry.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone is offered only on devices with a phone radio, as reported by
            // hasTelephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to the analytics layer of the base activity.
        return getString(R.string.Radio264955_activity_title);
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
        // Class names of possible parent screens come from a resource array rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared static helper for the
        // "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the play request asks for track 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AddMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SHUFFLE and SEQUENTIAL, starting from the
            // saved or current mode returned by getPlaylistMode.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            return;
        } else {
            if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no
                // playlist it is treated as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int itemId = item.getItemId();
        // An item id of -1 carries no playlist index, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound; changing system sounds
            // needs the write-settings permission first, so without it the request is stored and
            // the user is sent to grant it. Either way the item counts as handled.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                // Shares the chosen item's description as plain text; an empty text falls back to
                // "listening to" with the app name.
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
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
                        return true;
                    }
                }
                break;
            // Download-then-play: a play intent for this track and playlist is wrapped in a
            // PendingIntent and handed to the cache service, which can fire it once the download
            // finishes. Live and non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // A fresh request code is taken from IdGenerator for each PendingIntent,
                        // because PendingIntents differing only in extras would otherwise be
                        // treated as the same one and overwrite each other.
                        int random = IdGenerator.next();

                        Playlist playlistCopy = playlist;
                        String name = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev889414.app1043743.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
                        if (playlistCopy != null) {
                            playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_ID", playlistCopy.id);
                        }

                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_MANAGER_PREFIX", Radio264955_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TITLE", name);
                        }

                        // The play intent also carries a PendingIntent that makes the playlist
                        // manager load the saved playlist file, so the list can be rebuilt when
                        // playback is launched from the cache service.
                        Intent loadIntent = Radio264955_PlaylistManager.createLoadIntent(this, "Radio264955_playlist.json");
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, random, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent to it as a DOWNLOAD intent with autoplay set.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            case 12:
                // Download only, with the same live and downloadable checks as group 11 and
                // autoplay false.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it the group falls
                // through to the final return.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both simply play the chosen track.
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause (16) and stop (17) act only when the chosen row is the current track of
                // the playlist the service is playing; other rows are ignored.
                handled = false;
                if (audioService != null && playlist != null) {
                    handled = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (handled) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                handled = false;
                if (audioService != null && playlist != null) {
                    handled = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (handled) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 18:
                // Restart from zero: for the service's current track the playback position is
                // reset, and in every case with a cache service the cached progress for the
                // track's URI is set to 0; the list is redrawn to show it.
                handled = false;
                if (audioService != null && playlist != null) {
                    handled = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (handled) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy of the chosen item, directly through the bound cache
                // service or by a DELETE intent when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;
            case 6:
                // Track info: the item is remembered and progress dialog 3 is shown;
                // onPrepareDialog for id 3 starts the actual lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Any known group that breaks out of the switch, including ones whose conditions were not
        // met, still reports the item as consumed, so the base class never sees it.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Display display;
        boolean wasShowingTrackInfo;
        Intent intent;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264955_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();
            if (inflatedView == null) {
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once; a value already set is kept.
        if (themeColor == -1) {
            themeColor = AppNameResolver.getAppNameResId(this);
        }

        wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means an info lookup was running when the activity was
            // recreated.
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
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
        }

        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading or expanding, the choice is made here: an
        // expandable playlist is loaded from its saved file, while a fixed one is built directly
        // from the resource arrays and shown at once.
        if (!Radio264955_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264955_track_types, R.array.Radio264955_track_files);
            if (playlistExpandable) {
                // the playlist manager service loads the saved copy of an expandable playlist
                needRefreshAction = true;
                // The load gets a maximum age of 86400000 ms (one day) normally, and 0 when the
                // track info dialog was open or loading; for example a fresh start with no dialog
                // passes 86400000.
                boolean loadContent = !showingTrackInfo && !wasShowingTrackInfo;
                loadPlaylist(loadContent ? 86400000L : 0L);
            } else {
                // build the playlist directly from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264955/radio_playlist_1043743_889414_264955";
                expander = expander.addTracks(this, R.array.Radio264955_track_files,
                        R.array.Radio264955_track_titles, R.array.Radio264955_track_descriptions,
                        R.array.Radio264955_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updatePlaylistAdapter();
            }
        } else {
            // A load or expand is already running, for example after a rotation; its result
            // arrives through PlaylistManagerReceiver. On a fresh start only the flags are
            // recomputed, and a running expand gets its progress indicator back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264955_track_types, R.array.Radio264955_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio264955_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme derive the colours from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear the flag so a later recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickHandler)
                        .setOnCancelListener(cancelHandler)
                        .create();
            case 3:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress cancels the lookup and removes the dialog, so
                        // the next showDialog(3) builds a new one and onPrepareDialog starts a new
                        // lookup.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshProgress();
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
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.ShuffleMode mode;

        handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh stores the scroll position and current track first, then asks the
                // manager to rebuild the playlist from resources.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share prefers the service's now-playing text, adding the item URI for remote
                // items, for example title "Song" on a remote item gives the listening_to text for
                // "Song" followed by a space and the URI. Without a service track it uses the
                // local current item, and with neither it falls back to the app name.
                Intent intent = null;
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The service's placeholder text for "no track" is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameResolver.resolve(this, themeColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackMode(mode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackMode(mode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled && !super.onOptionsItemSelected(item)) {
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        TextView textView;
        View view;

        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    textView.setText(title);
                }

                // Each optional field has a heading, a separator line and a text view, which are
                // shown together when the value is non-empty and hidden together otherwise, so
                // empty fields leave no gap.
                view = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description has been laid out;
                        // scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio264955.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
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
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams are queried for stream status with MediaRequest, unless the URI
                // matches lastErrorHtml, in which case the dialog goes straight to empty stream
                // info.
                if (item.source.isLive()) {
                    if (isDifferentFromLastError(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        };

                        MediaRequest task = new MediaRequest(streamListener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingTrackItem = item;
                // Shared result listener for file tracks: it clears the pending state and posts to
                // the handler so the progress dialog is replaced by dialog 2 on the main thread; a
                // blank title falls back to the item's own title.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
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

                // Bundled assets are opened from the APK, prefixed with the playlist folder when
                // one is set, for example folder "music" and URI "a.mp3" give "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;

                    try {
                        String bundledAsset = item.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            bundledAsset = folder + "/" + bundledAsset;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(bundledAsset)});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                // Any other non-live item is read from its URI by RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // Without a pending item, for example after the lookup state was lost, the progress
            // dialog is removed; the removal is posted rather than done while the dialog is being
            // prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean filePermitted;
        switch (requestCode) {
            case 1:
                filePermitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (filePermitted) {
                    setRingtoneFromPlaylist(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                filePermitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (filePermitted) {
                    setRingtoneFromPlaylist(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                filePermitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (filePermitted) {
                    setRingtoneFromPlaylist(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio264955_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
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
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev889414.app1043743.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and error;
            // AudioServiceReceiver ignores all of them unless the service is playing this
            // playlist.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Results from the playlist manager: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev889414.app1043743.Radio264955.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.Radio264955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.Radio264955.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.Radio264955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.Radio264955.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio264955_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Dropping these cached views forces updateNowPlayingUi to set the title again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int theme) {
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(theme);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before Android M the write-settings permission was granted at install time, so only M and
     * later need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Colours the player controls: with -1 the base colour is the text colour of the toolbar theme
     * attribute, otherwise the given value is used as the colour; the accent colour is derived
     * from the same theme.
     */
    private void applyToolbarTheme(int themeId) {
        if (themeId == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                baseThemeColor = color;
            }
        } else {
            baseThemeColor = themeId;
        }

        accentThemeColor = baseThemeColor;

        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), baseThemeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(baseThemeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(baseThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(baseThemeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(baseThemeColor);
        }

        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(baseThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the share text: the title followed by the album, artist and year that are present, in
     * parentheses and separated by commas, plus the URI for remote items. For example title
     * "Song", album "Best" and year "1999" give "Song (Best, 1999)". Without a title the URI is
     * used, or an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        boolean hasTitle;

        text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (audioItem.isRemote()) {
                    hasTitle = text.length() > 0;
                    if (hasTitle) {
                        text += " ";
                    }

                    text += audioItem.uri;
                }
            } else {
                text = audioItem.uri;
                if (text != null && text.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        }

        // The result is always wrapped in the listening_to string, even when the details are
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * A cached file counts as playable only with a bound cache service, a non-empty file name, and
     * an existing file at the path the service gives for it.
     */
    private boolean canPlayCachedFile(String filePath) {
        return audioCacheService != null && filePath != null &&
                filePath.length() > 0 && new File(audioCacheService.getCachePath(filePath)).exists();
    }

    /**
     * Asks the manager to load the saved playlist JSON; the maximum age is passed through to the
     * manager, which decides whether the file is still usable.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264955.PlaylistManager.action.LOAD", null, this, Radio264955_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264955_playlist.json");
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A null URI counts as not different, so such an item gets empty stream info instead of a
     * lookup.
     */
    private boolean isDifferentFromLastError(final String html) {
        if (html != null) {
            return !html.equals(lastErrorHtml);
        }

        return false;
    }

    /**
     * Stores the pending request, then asks for confirmation; OK opens the system write-settings
     * page for this package with request code 50, which onActivityResult picks up, while cancel or
     * dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        String prompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev889414.app1043743"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * A missing TelephonyManager is treated as a phone; only an explicit PHONE_TYPE_NONE reports
     * no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of setting a sound: it needs external storage write access. With access the
     * sound is set at once; without it a rationale dialog or the system prompt is shown, using the
     * ringtone group as request code so onRequestPermissionsResult can finish the job.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        pendingRequestCode = ringtoneType;
        pendingRequestType = index;

        boolean hasExternalWrite = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        if (!hasExternalWrite) {
            boolean shouldShowRequestRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestRationale) {
                String prompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio264955.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                // The pending values stay set here because onRequestPermissionsResult still needs
                // the index.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromPlaylist(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromPlaylist(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromPlaylist(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Both buttons share one click handler, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause while the service is playing this playlist,
     * play in every other case.
     */
    private void updatePlayPauseButtons(boolean playbackState) {
        boolean isDifferent = playbackState && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isDifferent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isDifferent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null) {
            return;
        }

        if (message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild: a playlist with no tracks added is stored as the manager's current
     * playlist, and the manager gets the resource array ids to fill it and the file name to save
     * it to once expanded. The refresh progress runs until an EXPANDED or ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264955.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264955_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264955/radio_playlist_1043743_889414_264955";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist expandPlaylist = expander.build();
        Radio264955_PlaylistManager.setCurrentPlaylist(expandPlaylist);

        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264955_track_files);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264955_track_titles);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264955_track_descriptions);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264955_track_types);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264955_playlist.json");
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshProgress();
    }

    /**
     * The stored preference wins, then the local playlist, then the service's mode, then
     * SEQUENTIAL. The stored string must be a ShuffleMode constant name, as setPlaybackMode writes
     * it with name().
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to both the local and the service playlist so they agree, and stores it
     * with commit, which writes synchronously.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Uses a fixed preference file name, unlike getPreferences, which is tied to this activity.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev889414.app1043743.AudioActivity", 0);
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's state and current index; updatePlaylistAdapter scrolls back to the saved row.
     */
    private void savePlaybackState() {
        int firstVisiblePosition;
        if (layoutManager != null) {
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * True when the service holds the same playlist as this activity, whatever its playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Same pattern as setPlaybackMode, but the service is told through setRepeatMode and the value
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the progress now if the refresh item exists; otherwise sets the flag so
     * onCreateOptionsMenu starts it once the menu is built.
     */
    private void updateRefreshProgress() {
        boolean needProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needProgress = false;
        }

        startProgressWhenReady = needProgress;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Refreshes the controls only while the service is playing this playlist: the title is set
     * only when the title view has not been looked up yet, the time comes from the service
     * position (-1 shows 0:00), and the progress updater is scheduled one second later while
     * playing.
     */
    private void updateNowPlayingUi() {
        String text;
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    text = TimeFormatter.format(currentTime);
                } else {
                    text = "0:00";
                }

                setCurrentTimeText(text);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the local playlist to the index, hands the playlist to the service and starts
     * playback; the row must exist in the adapter. If the service is not bound yet the play intent
     * is also used to bind, and the connection refreshes the screen when it arrives.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Clearing the cached view makes the next updateNowPlayingUi set the new track's
                // title.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Records the text as statusText even when the view cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The time view is looked up once and cached.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Final step of setting a sound: requires mounted external storage, a valid index, a non-live
     * item, and telephony when the type is a ringtone; SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromPlaylist(int index, int ringtoneType) {
        AudioItem audioItem;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            audioItem = null;
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }

            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used above are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Shows dialog 2 for an item with optional stream data, clearing the pending state and posting
     * the dialog swap to the main thread. With stream data the title gets the stream title after
     * two line separators, for example item "Radio" and stream "Live show" give "Radio", a blank
     * line, then "Live show".
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // StreamInfo.empty() is compared by reference, so only that exact instance
                    // counts as no data.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (streamInfo.getTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + streamInfo.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online; the listener counts, peak, maximum
                        // and bitrate follow on separate lines.
                        String online = getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        online += newline
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        trackInfoShoutcast = online;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream lookups carry no artist, album or year, so those rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastError(item.uri);
                }
            });
        }
    }

    // Copies the track position and playback state of the service's playlist onto a newly loaded one
    private void applyServicePlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioCurrentPlaylist = audioService.getPlaylist();
            if (audioCurrentPlaylist != null) {
                Playlist.init();

                // When the service already holds the new list itself, only the playback state is
                // copied. Otherwise the service must be playing the same playlist as the new
                // one, or the method returns without handing the new list to the service.
                if (audioCurrentPlaylist != newPlaylist) {
                    // A different playlist in the service makes the method return early, so the
                    // service keeps its own list.
                    if (!audioCurrentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentTrackIndex = audioCurrentPlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // reports as current; otherwise that item is looked up in the new list, first
                    // as an item and then by URI, and -1 if the service has no current item.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(audioCurrentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrackIndex = newPlaylist.indexOf(item);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index that is missing or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist or held this same playlist, so the new list
            // is handed over in both cases.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The manager reads the list from its static current playlist, so it is stored there before
     * the SAVE intent is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264955.PlaylistManager.action.SAVE", null, this, Radio264955_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264955_playlist.json");
        Radio264955_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use or swaps in the new playlist, scrolls back to the saved
     * row, and then performs a pending autoplay.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264955);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean samePlaylist;

            if (autoPlayTrack >= 0) {
                Playlist audioTrackList = audioService.getPlaylist();
                samePlaylist = playlist.isSameAs(audioTrackList);
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist, so playback of this list in progress is not interrupted; the request
                // is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist audioTrackList = audioService.getPlaylist();
                samePlaylist = playlist.isSameAs(audioTrackList);
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR actions.
     */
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
     * Mirrors service broadcasts onto the controls, but only while the service is playing this
     * playlist; other playlists' events leave the screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name an AudioService.PlaybackState constant. Playing
                    // and Preparing show the pause button and start the blink; Paused stops the
                    // blink; Stopped resets the seek bar and time to zero and shows the play
                    // button.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Playing:
                            updateNowPlayingUi();
                            Radio264955.this.updatePlayPauseButtons(true);

                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Radio264955.this.updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                Radio264955.this.setTrackTitle(audioService.getNowPlayingText());
                            }

                            Radio264955.this.updatePlayPauseButtons(true);

                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            Radio264955.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            Radio264955.this.setCurrentTimeText("0:00");
                            Radio264955.this.updatePlayPauseButtons(false);

                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // After a stop the title is blanked, unless it is unset or already the
                            // no_track text.
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                                break;
                            }

                            Radio264955.this.setTrackTitle("");
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so row indicators follow
                    // playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        Radio264955.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                        Radio264955.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While stopped, a new non-empty text is blanked
                    // when the title currently shows something other than no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }

                    Radio264955.this.setTrackTitle(text);
                } else if (!"com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev889414.app1043743.broadcast.ERROR".equals(action)) {
                    // Errors from the service replace the track title when a message is present.
                    String error = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.ERROR_MESSAGE");
                    if (error != null) {
                        Radio264955.this.setTrackTitle(error);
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
     * Applies the manager's results: a loaded or expanded playlist replaces the local one, a
     * failed load triggers an expand, and an expand error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.ShuffleMode shuffleMode;
            String errorMessage;
            Playlist playlistCopy;

            String action = intent.getAction();
            if ("com.mivorio.dev889414.app1043743.Radio264955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old local playlist; it is true when the service has no list or had this one.
                boolean isLoaded = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();

                playlistCopy = Radio264955_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    // The loaded list gets repeat OFF and the stored shuffle mode, is synchronised
                    // with the service state, shown, and written back to file.
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylistState(playlist);
                    updatePlaylistAdapter();
                    savePlaylistToFile();
                    if (isLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // As on connect, a paused playback of this list keeps the elapsed time steady.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev889414.app1043743.Radio264955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from resources.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev889414.app1043743.Radio264955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isExpanded = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();

                playlistCopy = Radio264955_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    // Same steps as a load, but without saving, because the expand request asked
                    // the manager to save after expanding.
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylistState(playlist);
                    updatePlaylistAdapter();
                    if (isExpanded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
                return;
            }

            if (!"com.mivorio.dev889414.app1043743.Radio264955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.mivorio.dev889414.app1043743.Radio264955.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only an expand error
                // affects the screen, by stopping the refresh progress.
                errorMessage = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);

                    switch (status) {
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

    /**
     * Background pass that reconciles cache entries with the playlist and the current playback
     * state, returning whether anything changed. All access goes through the activity field, which
     * must be set before execute.
     */
    class CacheSyncTask extends AsyncTask {
        Radio264955 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheAllowed;
            boolean downloadAllowed;
            boolean changed;
            boolean isSamePlaylist;

            changed = false;
            // Nothing is done without a playlist and a bound cache service; the result is then
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                cacheAllowed = NetworkUtils.isCacheAllowed();
                downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as current,
                    // so no row matches it.
                    AudioItem current = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioSource = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (activity.audioCacheService.isInCache(audioSource)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioSource);

                                // A pinned entry is unpinned if caching is not allowed or its file
                                // can no longer be played; a downloaded, unpinned entry is pinned
                                // when playable and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(cacheAllowed && activity.canPlayCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(audioSource, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canPlay = cacheAllowed && activity.canPlayCachedFile(cacheItem.fileName);
                                    if (canPlay) {
                                        activity.audioCacheService.setPinned(audioSource, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(audioSource, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed and
                                // the item is downloadable and not live; entries still marked
                                // PLAYING or STREAMING that are not the current track are set to
                                // STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isCurrent) {
                                        activity.audioCacheService.updateStatus(audioSource, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    if (streaming) {
                                        activity.audioCacheService.updateStatus(audioSource, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.updateStatus(audioSource, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(audioSource, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a service only pinning is reconciled; no statuses are changed to
                    // follow playback.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioSource = audioItem.uri;
                            if (activity.audioCacheService.isInCache(audioSource)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioSource);

                                if (cacheItem.pinned) {
                                    if (!(cacheAllowed && activity.canPlayCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(audioSource, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canPlay = cacheAllowed && activity.canPlayCachedFile(cacheItem.fileName);
                                    if (canPlay) {
                                        activity.audioCacheService.setPinned(audioSource, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(audioSource, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list is redrawn only when the pass changed something and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
