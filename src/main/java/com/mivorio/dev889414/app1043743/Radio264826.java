/*
 * An Android screen that lists a radio playlist in a RecyclerView and drives playback through a
 * bound AudioService, with cache state kept by a bound AudioCacheService. onStart binds the player
 * and registers three local broadcast receivers, and onStop undoes all of it, so every service
 * call and broadcast falls within one start/stop cycle. The playlist is either built straight from
 * resource arrays or loaded and expanded in the background by Radio264826_PlaylistManager, whose
 * broadcasts swap in the new list and hand it to the player. Context menu entries lead to a track
 * info dialog filled by background tasks, to sharing, to cache downloads, or to a write-settings
 * and storage permission sequence that ends in SetRingtoneService. Track info text, refresh flags
 * and the status line are saved in the instance bundle and read back in onCreate.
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
 * Serves as the click listener for the playback buttons and as both the item-click and the
 * context-menu listener of PlaylistAdapter; refreshList passes this instance for all three roles
 * when it creates the adapter.
 */
public class Radio264826 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass that brings the cache entries of the shown playlist in line with the files
     * on disk, the network policy and the player's state. It returns a Boolean telling whether any
     * entry changed, and onPostExecute uses it to redraw the list. onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads it without a null check.
         */
        Radio264826 activity;

        @Override
        protected final Object doInBackground(Object[] obj) {
            // Set whenever an entry's pin or status is rewritten; download requests alone do not
            // set it, so starting a download does not trigger a redraw.
            boolean changed = false;
            // Only checks that a playlist and the cache service are both present; without the
            // cache service nothing is reconciled and the task returns false.
            boolean playingThisList =
                    activity.playlist != null && activity.cacheService != null;
            if (playingThisList) {
                // Both network policies are read once per run, so a policy change during the loop
                // takes effect only on the next run.
                boolean cachePlayable = NetworkUtils.isCacheAllowed();
                boolean autoDownloadWhenMetered = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // True when the player holds a playlist equal to this one; only then can a row
                    // be the player's current track.
                    boolean playingCurrentTrackList =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player is on another list, AudioItem.empty() becomes the comparison
                    // target for every row.
                    AudioItem currentItem = playingCurrentTrackList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex=0;trackIndex<trackCount;++trackIndex) {
                        // Checked on each track so that cancel(true) from onStop ends a long pass
                        // early; the result gathered so far is then dropped, because onPostExecute
                        // is not run for a cancelled task.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uid = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            // Tracks without a cache entry skip reconciliation but can still have
                            // their playing state written further down.
                            if (activity.cacheService.hasCacheEntry(uid)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(uid);
                                // A pinned entry stays pinned only while caching is allowed and
                                // its file is still on disk; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    boolean isPlayable = (cachePlayable &&
                                            activity.isInCache(cacheItem.fileName));
                                    if (!isPlayable) {
                                        activity.cacheService.setPinned(uid, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unpinned entry is pinned when its file
                                    // exists and caching is allowed, and reset to NONE otherwise;
                                    // both outcomes count as a change.
                                    boolean isPlayable = (cachePlayable &&
                                            activity.isInCache(cacheItem.fileName));
                                    if (isPlayable) {
                                        activity.cacheService.setPinned(uid, true);
                                    } else {
                                        activity.cacheService.updateStatus(uid, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are only downloaded when metered downloading is
                                // allowed, the item is downloadable and its source is not live.
                                boolean canDownload = autoDownloadWhenMetered &&
                                        cacheState == CacheItem.CacheState.QUEUED;
                                if (canDownload) {
                                    if (item.isDownloadable()) {
                                        if (!item.source.isLive()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // player's current track is set to STOPPED, so only one row
                                    // can show an active state.
                                    if (!playingCurrentTrackList || !isCurrentTrack) {
                                        activity.cacheService.updateStatus(uid, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status then mirrors the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // it untouched. This runs even when the track has no cache entry.
                            if (playingCurrentTrackList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.
                                                updateStatus(uid, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.
                                                updateStatus(uid, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.updateStatus(uid, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound player only the pinning rules run; PLAYING, STREAMING and
                    // QUEUED entries are left as they are.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex=0;trackIndex<trackCount;++trackIndex) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uid = item.uri;
                            if (activity.cacheService.hasCacheEntry(uid)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(uid);
                                if (cacheItem.pinned) {
                                    boolean isPlayable = (cachePlayable &&
                                            activity.isInCache(cacheItem.fileName));
                                    if (!isPlayable) {
                                        activity.cacheService.setPinned(uid, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean isPlayable = (cachePlayable &&
                                            activity.isInCache(cacheItem.fileName));
                                    if (isPlayable) {
                                        activity.cacheService.setPinned(uid, true);
                                    } else {
                                        activity.cacheService.updateStatus(uid, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes its result as Object; onPostExecute casts it
            // back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean)obj;
            // The list is only redrawn for a run that finished, reported a change and still has
            // its RecyclerView with an adapter.
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Static, so the value is shared by every instance of this activity in the process.
     */
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent is reachable under the
     * "material" key.
     */
    private static MivorioActivity.ActivityState themeChecker = new MivorioActivity.ActivityState();

    /**
     * -1 means the resource hasn't been looked up yet.
     */
    int appNameRes = -1;

    /**
     * A pending permission request: -1 means none. The code is 1, 2 or 3
     * for ringtone, notification or alarm, and pendingPosition holds the track index. Both are
     * kept across the write-settings screen and the permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart; this initial value holds only until the
     * first start.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Held so onStop can cancel the pass and drop it before the views and services it touches go
     * away.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * One Toast is reused by showToast, so a new message replaces the text on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle, shown again in onCreate, and
     * compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Replaced by applyToolbarColors from the toolbar theme or the palette swatch; this initial
     * value only remains when no theme attribute resolves.
     */
    private int textColor = 0xdfffffff;     // Toolbar text
    /**
     * Derived from textColor and the toolbar theme in applyToolbarColors.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Background colour from the palette swatch, also painted onto the playback controls bar.
     */
    private int toolbarColor;

    // Playlist state
    private Playlist playlist;

    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. Captured in onSaveInstanceState while the dialog
     * shows, restored in onCreate, applied by a posted scrollTo in onPrepareDialog, and reset to 0
     * for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold the dialog contents built by updateTrackInfo; onPrepareDialog shows a
     * field's heading, divider and text only when its string is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Parcelled under "GettingTrackInfo" so the fetch can
     * restart after the activity is recreated, and cleared once the info is shown or the progress
     * dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled and cleared by the progress dialog's cancel listener and
     * by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewTrack compares item uris against this value; a live item whose uri equals it skips the
     * network request and shows empty info. It is saved and restored with the bundle.
     */
    volatile String lastBadHtml;
    /**
     * Decided from the track type and file arrays in onCreate. When true, the list is saved in
     * onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;

    // ----
    // Android state
    // ----

    boolean showingTrackInfo;
    /**
     * Created with the activity on the main thread; results from the info tasks are posted through
     * it so dialog calls run on that thread.
     */
    private final Handler handler = new Handler();
    private boolean resumePlayback;        // Resume when services are ready
    /**
     * Set when the activity is about to be recreated for a configuration change, and cleared again
     * in each onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action view. It is null before the options menu exists or when refresh was
     * removed from the menu; startRefreshAnimation then defers through progressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Display rotation read in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation = -1;

    // Options menu
    private boolean progressWhenReady;
    /**
     * Whether the refresh action belongs in the menu; true only for lists built by the playlist
     * manager.
     */
    private boolean refreshNeeded;

    // ----
    // Audio state
    // ----

    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested covers the gap after bindService, so onStart does not bind twice and onStop
     * unbinds even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each receiver field is non-null only while registered; onStop unregisters and clears it so
     * the next onStart registers a fresh one.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected accepts; the ringtone entry also needs a phone radio.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read by onCreateOptionsMenu: when set, the share action shows in the toolbar, otherwise it
     * is removed.
     */
    private boolean showShareAction = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int autoPlayTrack = -1;     // Start playback of this item when service connected

    /**
     * Flips on each blink tick, so the current time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Cache service taken from the binder. The reference is kept after a disconnect; only
     * cacheBound and the controller are cleared then.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheController cacheController;
    /**
     * The playback views are looked up lazily. onStop and playTrack drop trackTitleView, and
     * onStop also drops seekBar, so the next access looks them up again and updateNowPlaying
     * rewrites the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Gets the player from the binder, adopts or hands over the playlist, and starts any playback
     * requested before the connection was up.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The service comes through the binder's reference and can be null, which is why the
            // steps below check audioService before using it.
            Radio264826.this.audioService = (AudioService)(((ServiceBinder)binder).serviceRef.get());
            Radio264826.this.serviceBound = true;
            // Runs before the playlist is adopted, so it only refreshes the bar when the player is
            // already on this list.
            Radio264826.this.updateNowPlaying();
            if (Radio264826.this.audioService != null) {
                if (Radio264826.this.isPlayingThisPlaylist()) {
                    if (Radio264826.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio264826.this.startBlink();
                    }
                }
            }
            if (Radio264826.this.playlist != null && Radio264826.this.audioService != null) {
                Playlist audioPlaylist = Radio264826.this.audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // When the player already holds an equal list, the activity and its adapter
                    // switch to the player's instance so both share one current index and playback
                    // state.
                    boolean thisPlaylist = Radio264826.this.playlist.isSameAs(audioPlaylist);
                    if (thisPlaylist) {
                        Radio264826.this.playlist = audioPlaylist;
                        // Every handover in this activity marks the player with type 3 and turns
                        // auto-play off, matching the PLAYER_TYPE extra used in the intents.
                        Radio264826.this.audioService.playerType = 3;
                        Radio264826.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) Radio264826.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // A player with no list, or an empty one, gets this playlist; a player busy
                    // with a different non-empty list is left alone.
                    Radio264826.this.audioService.setPlaylist(Radio264826.this.playlist);
                    Radio264826.this.audioService.playerType = 3;
                    Radio264826.this.audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack index beats resumePlayback; both are cleared so the
                // request plays only once.
                if (Radio264826.this.autoPlayTrack >= 0) {
                    Radio264826.this.playTrack(Radio264826.this.autoPlayTrack);
                    Radio264826.this.autoPlayTrack = -1;
                    Radio264826.this.resumePlayback = false;
                } else if (Radio264826.this.resumePlayback) {
                    Radio264826.this.playTrack(0);
                    Radio264826.this.resumePlayback = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flag is cleared; audioService keeps its reference, and onStop still
            // unbinds the connection.
            Radio264826.this.serviceBound = false;
        }

    };

    /**
     * Receives the cache service, selects the shared audio_cache.dat, then calls
     * mergeAndDeleteCache with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            Radio264826.this.cacheService = (AudioCacheService)(((ServiceBinder)binder).serviceRef.get());
            Radio264826.this.cacheBound = true;
            Radio264826.this.cacheService.
                    selectCache("audio_cache.dat");
            Radio264826.this.cacheService.
                    mergeAndDeleteCache("Radio264826_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            Radio264826.this.cacheBound = false;
            // Disconnecting drops the controller and the bound flag; cacheService still refers to
            // the old service.
            Radio264826.this.cacheController = null;
        }

    };

    /**
     * Each run of the controller's Runnable toggles the current time view, which makes a paused
     * position blink; stopBlink stops it and forces the view back to visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Radio264826.this.currentTimeView != null) {
                if (Radio264826.this.blinkVisible) {
                    Radio264826.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio264826.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio264826.this.blinkVisible =
                        !Radio264826.this.blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once, then re-posts itself after 1000 ms while the
     * player is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio264826.this.audioService != null) {
                if (Radio264826.this.seekBar != null) {
                    int seekPos = Radio264826.this.audioService.getPosition();
                    // getPosition returns -1 when no position is known; the time then shows
                    // "0:00".
                    if (seekPos != -1) {
                        Radio264826.this.seekBar.setProgress(seekPos);
                        Radio264826.this.setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        // ProgressBar clamps the -1 passed here to its minimum, so the bar shows
                        // as empty.
                        Radio264826.this.seekBar.setProgress(seekPos);
                        Radio264826.this.setCurrentTime("0:00");
                    }
                    if (Radio264826.this.audioService.isPlaying()) {
                        Radio264826.this.seekBar.postDelayed(Radio264826.this.progressRunnable, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on the time view instead.
                    int seekPos = Radio264826.this.audioService.getPosition();
                    if (seekPos != -1) {
                        Radio264826.this.setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        Radio264826.this.setCurrentTime("0:00");
                    }
                    if (Radio264826.this.audioService.isPlaying()) {
                        Radio264826.this.currentTimeView.postDelayed(Radio264826.this.progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Mirrors player broadcasts in the bar and the list, but only while the player holds this
     * playlist; all broadcasts are ignored otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio264826.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName =
                            intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.STATE");
                    int playerType = intent.getIntExtra(
                                    "com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws when the STATE extra is missing or is not a
                    // PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        default:
                            break;
                        // Preparing a track shows its text, the pause button and a zeroed
                        // position, and stops any blink left from a pause.
                        case Preparing:
                            if (Radio264826.this.audioService != null) {
                                Radio264826.this.setTrackTitle(
                                        Radio264826.this.audioService.getNowPlayingText());
                            }
                            Radio264826.this.updateControls(true);
                            Radio264826.this.stopBlink();
                            if (Radio264826.this.seekBar != null) {
                                Radio264826.this.seekBar.setProgress(0);
                            }
                            Radio264826.this.setCurrentTime("0:00");
                            break;
                        case Playing:
                            Radio264826.this.updateNowPlaying();
                            Radio264826.this.updateControls(true);
                            Radio264826.this.stopBlink();
                            break;
                        // Pause shows the play button and starts blinking the elapsed time.
                        case Paused:
                            Radio264826.this.updateControls(false);
                            Radio264826.this.startBlink();
                            break;
                        // A stop zeroes progress and clears the title, unless the status is null
                        // or already the no_track text; that case keeps it as is.
                        case Stopped:
                            Radio264826.this.resetProgress();
                            Radio264826.this.updateControls(false);
                            Radio264826.this.stopBlink();
                            if (Radio264826.this.statusText == null ||
                                    Radio264826.this.statusText.equals(
                                            Radio264826.this.getString(R.string.no_track))) {

                            } else {
                                Radio264826.this.setTrackTitle("");
                            }
                            break;
                    }
                    // Each state change redraws the list so the rows' playing indicators follow
                    // the player.
                    RecyclerView.Adapter adapter = Radio264826.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio264826.this.seekBar != null) {
                        // The SEEK_POSITION extra defaults to 0 when missing, so such a broadcast
                        // shows the start position.
                        int seekPos = intent.getIntExtra(
                                        "com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                        Radio264826.this.seekBar.setProgress(seekPos);
                        Radio264826.this.setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        int seekPos = intent.getIntExtra(
                                        "com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                        Radio264826.this.setCurrentTime(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                    String nowPlayingText = intent.getStringExtra(
                                    "com.mivorio.dev889414.app1043743.extra.NOW_PLAYING_TEXT");
                    // Empty text falls back to no_track; non-empty text is blanked when the player
                    // is stopped and the status holds something other than null or no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Radio264826.this.getString(R.string.no_track);
                    } else {
                        if (Radio264826.this.audioService != null) {
                            if (Radio264826.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (Radio264826.this.statusText == null ||
                                        Radio264826.this.statusText.equals(
                                                Radio264826.this.getString(R.string.no_track))) {
                                } else {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    Radio264826.this.setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev889414.app1043743.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                                    "com.mivorio.dev889414.app1043743.extra.ERROR_MESSAGE");
                    // A message-less error broadcast leaves the title unchanged.
                    if (errorMessage != null) {
                        Radio264826.this.setTrackTitle(errorMessage);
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
     * Registered in onStart and removed in onStop for the ringtone-set and error actions of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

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
     * Reacts to the playlist manager: adopts loaded or expanded lists, asks for an expansion when
     * nothing could be loaded, and stops the refresh animation when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev889414.app1043743.Radio264826.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
                // Computed before this.playlist is replaced, so it compares against the old list:
                // the player only gets the new list if it had none or held the old one.
                boolean syncAudioService = (Radio264826.this.audioService != null &&
                        (Radio264826.this.audioService.getPlaylist() == null ||
                        Radio264826.this.audioService.getPlaylist().isSameAs(
                                    Radio264826.this.playlist)));
                // Repeat resets to OFF on every load while shuffle keeps the current list's mode,
                // so both are set on the new list before it is synced and saved.
                Playlist.RepeatMode repeatMode =
                        Radio264826.getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode =
                        Radio264826.this.getShuffleMode();
                // The manager hands the result over through a static slot; a null slot leaves the
                // current list in place.
                Playlist newPlaylist = Radio264826_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio264826.this.playlist = newPlaylist;
                    Radio264826.this.playlist.repeatMode = repeatMode;
                    Radio264826.this.playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the player's current track over into the new list
                    // before refreshList rebinds the adapter to it.
                    Radio264826.this.syncPlaylist(Radio264826.this.playlist);
                    Radio264826.this.refreshList();
                    // Saved right away so the stored copy carries the modes set above.
                    Radio264826.this.savePlaylist();
                    if (syncAudioService) {
                        Radio264826.this.audioService.setPlaylist(Radio264826.this.playlist);
                        Radio264826.this.audioService.playerType = 3;
                    }
                    Radio264826.this.updateNowPlaying();
                    if (Radio264826.this.audioService != null) {
                        if (Radio264826.this.isPlayingThisPlaylist()) {
                            if (Radio264826.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                                Radio264826.this.startBlink();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev889414.app1043743.Radio264826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // Nothing saved could be used, so the list is rebuilt from the resource arrays.
                Radio264826.this.expandPlaylist();
            } else if ("com.mivorio.dev889414.app1043743.Radio264826.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                // Same adoption as a load, except that the list is not saved here, because the
                // expand request already asks the manager to save afterwards, and the refresh
                // animation is stopped even if no list came back.
                boolean syncAudioService = (Radio264826.this.audioService != null &&
                        (Radio264826.this.audioService.getPlaylist() == null ||
                                Radio264826.this.audioService.getPlaylist().isSameAs(
                                        Radio264826.this.playlist)));
                Playlist.RepeatMode repeatMode =
                        Radio264826.getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode =
                        Radio264826.this.getShuffleMode();
                Playlist newPlaylist = Radio264826_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio264826.this.playlist = newPlaylist;
                    Radio264826.this.playlist.repeatMode = repeatMode;
                    Radio264826.this.playlist.shuffleMode = shuffleMode;
                    Radio264826.this.syncPlaylist(Radio264826.this.playlist);
                    Radio264826.this.refreshList();
                    if (syncAudioService) {
                        Radio264826.this.audioService.setPlaylist(Radio264826.this.playlist);
                        Radio264826.this.audioService.playerType = 3;
                    }
                }
                Radio264826.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev889414.app1043743.Radio264826.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {
            } else if ("com.mivorio.dev889414.app1043743.Radio264826.PlaylistManager.broadcast.ERROR".
                    equals(action)) {
                // Enum.valueOf throws when the status text is not a PlaylistStatus name; only
                // ERROR_EXPANDING affects the screen, by stopping the refresh animation.
                String status = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio264826.this.stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264826_activity_title);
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
        return getResources().
                    getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            boolean writeSettings = canWriteSettings();
            if (writeSettings) {
                // Both values must be set; a result that arrives after the request was cleared
                // does nothing.
                if (pendingRequestCode != -1 &&
                            pendingPosition != -1 ) {
                        requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ----
    // View handling
    // ----

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the player and starts it at the list's current
                    // index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the player holds this list, prev and next go to the player; otherwise they
                // only move the list's selection and redraw the rows.
                if (Radio264826.this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move the list selection to the previous track
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (Radio264826.this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move the list selection to the next track
                    if (playlist != null) {
                        playlist.next(Playlist.AddMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // getShuffleMode reports.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
                // cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions such as -1 are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        String event = getEventName();
        String activity = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // A row with no item gets the generic header and no info entry, but the other
                // entries are still added.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneAvailable()) {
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

    @Override
    @SuppressWarnings("deprecation")
    public boolean onContextItemSelected(MenuItem menuitem) {
        // The item id is the track index; -1 goes straight to super.
        int index = menuitem.getItemId();
        if (index != -1) {
            int group = menuitem.getGroupId();
            // Group 6 (track info) is handled in the else branch below; every other group goes
            // through the switch.
            if (group != 6) {
                switch (group) {
                    // The three sound actions have the same flow: with write-settings access go
                    // straight to the storage permission, otherwise ask for write-settings first.
                    // Both paths record the code and index for the later callbacks.
                    case 1:
                        if (ringtoneAllowed) {
                            boolean writeSettings = canWriteSettings();
                            if (writeSettings) {
                                requestStoragePermission(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            boolean writeSettings = canWriteSettings();
                            if (writeSettings) {
                                requestStoragePermission(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            boolean writeSettings = canWriteSettings();
                            if (writeSettings) {
                                requestStoragePermission(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            // Share sends plain text built from the chosen item; a missing list or
                            // item shows a toast and starts nothing.
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(index);
                                if (item != null) {
                                    String title = buildNowPlayingText(item);
                                    if (title.length() == 0) {
                                        title = getString(R.string.listening_to, AppNameResolver.resolve(this, appNameRes));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, title);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    // Download then play: the PLAY intent is wrapped in a PendingIntent that the
                    // cache service fires once the download completes, either through the bound
                    // service or through a DOWNLOAD intent when it is not bound. Live and
                    // non-downloadable items are skipped.
                    case 11:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null && item.isDownloadable() && !item.source.isLive()) {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // so the play and load intents do not replace each other or an
                                // earlier download's intents.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = item.title;
                                Intent playIntent = new Intent("com.mivorio.dev889414.app1043743.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio264826_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TITLE", title);
                                }
                                // The play intent also carries a PendingIntent that reloads the
                                // saved playlist file, for when the player must rebuild the list
                                // itself.
                                Intent loadIntent = Radio264826_PlaylistManager.createLoadIntent(this,
                                        "Radio264826_playlist.json");
                                playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingPlay != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(item.uri, false, true, pendingPlay);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI",
                                                item.uri);
                                        downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY_INTENT",
                                                pendingPlay);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    // Download only, with AUTOPLAY off, through the bound cache service when
                    // present, else through a started service.
                    case 12:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null && item.isDownloadable() && !item.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI",
                                        item.uri);
                                downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; without it the entry does
                        // nothing.
                        if (playlist != null && cacheService != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    case 16:
                        // Pause and stop only apply when the chosen row is the player's current
                        // track in this same list.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 18:
                        // Reset the item's cache progress
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // For the player's current track the player is also rewound; any other
                            // row only has its cached progress set to 0.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPosition();
                                if (cacheService != null) {
                                    cacheService.
                                            updateProgress(playlist.getUri(index), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.
                                        updateProgress(playlist.getUri(index), 0);
                                changed = true;
                            }
                            if (changed) {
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
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCache(item.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI",
                                        item.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuitem);
                }
            } else {
                // Track info stores the item and opens the progress dialog; onPrepareDialog starts
                // the fetch.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.source.isLive();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
            }
            // Every handled group ends here, including the cases that break without acting, so any
            // entry with a track index counts as consumed.
            return true;
        }
        return super.onContextItemSelected(menuitem);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264826_activity_title);
        // The controls layout is inflated into the stub; setInflatedId(-1) is View.NO_ID, so the
        // inflated root keeps the id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after the stub is inflated, because they live in the inflated
        // layout.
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
        // The layout must contain R.id.recycler; it is used without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name resource is resolved once; share text falls back to it.
        if (appNameRes == -1) {
            appNameRes = AppNameResolver.getAppNameResId(this);
        }
        boolean hasTrackInfo = false;
        // Restores what onSaveInstanceState wrote; hasTrackInfo marks an info fetch that was under
        // way and must restart.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            hasTrackInfo = (pendingItem != null);
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady =
                    state.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra starts that row once the player is bound; -1 means no
            // auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePlayback = false;
        // While the manager is idle, expandable lists are loaded from the saved JSON and fixed
        // lists are built from the resource arrays at once.
        if (!Radio264826_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264826_track_types,
                    R.array.Radio264826_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age is 0 when the info dialog is showing or pending, otherwise 86400000 ms,
                // which is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = (showingTrackInfo || hasTrackInfo ? 0 : 86400000);
                startPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264826/radio_playlist_1043743_889414_264826";
                expander = expander.addTracks(this,
                            R.array.Radio264826_track_files,
                            R.array.Radio264826_track_titles,
                            R.array.Radio264826_track_descriptions,
                            R.array.Radio264826_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // Built in memory; refreshList then attaches or updates the adapter.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the list. Expandability
            // is only recomputed on a fresh start, since a restored bundle already holds it.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                            R.array.Radio264826_track_types,
                            R.array.Radio264826_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion in progress shows the refresh animation, deferred until the menu
            // exists.
            if (Radio264826_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarColors derive the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch, forgets the item and
                        // removes the dialog so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case 2:
                android.view.LayoutInflater layoutinflater =
                            LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = layoutinflater.inflate(R.layout.audio_track_info, null);
                dialog =
                    new android.support.v7.app.AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialoginterface, int i) {
                                // Both ways of closing the dialog clear the flag, so rotation
                                // afterwards does not reopen it.
                                Radio264826.this.showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialoginterface) {
                                Radio264826.this.showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;

        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu,
                menu);
        // When enabled, share is pinned as a toolbar action with its icon; otherwise it is
        // removed.
        if (showShareAction) {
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
        // The refresh item is kept only for manager-built lists; a deferred animation request
        // starts now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The base class reloads its ads; this fills the content area's ad layout as well.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // ----
    // Activity state
    // ----

    @Override
    protected void onDestroy() {
        // A pending fetch is cancelled so it cannot post into a destroyed activity; the player
        // reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled = true;
        switch (menuitem.getItemId()) {

            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                                    Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it once
                // the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share: {
                String nowPlaying = "";
                // With a player that has a track, the text comes from the player whatever list it
                // plays; otherwise from this list's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        // Remote tracks append their uri, separated by a space when there is
                        // already text.
                        if (item.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += item.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            nowPlaying =
                                    buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                // Nothing to describe falls back to "listening to" the app name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppNameResolver.resolve(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle items set handled to false, so the base class also receives them and its
            // result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Repeat items count as handled only when a playlist exists; otherwise they go to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(menuitem);
            if (superHandled) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state on each pause so refreshList can restore
        // them later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId != 2) {
            if (dialogId == 3) {
                // Captured as final so the listeners and posted runnables keep the item even after
                // pendingItem is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // Live streams are queried over the network unless their uri matches
                        // lastBadHtml, which shows empty info straight away.
                        if (isNewTrack(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                                @Override
                                public final void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(item, (StreamInfo) info);
                                }
                            };
                            MediaRequest mediaRequest = new MediaRequest(listener);
                            trackInfoTask = mediaRequest;
                            mediaRequest.execute(new String[] {
                                    item.uri
                                });
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public final void onTrackInfo(StreamInfo info) {
                                // instanceof is false for null, so a missing result becomes
                                // StreamInfo.empty().
                                showTrackInfo(item, info instanceof StreamInfo
                                        ? (StreamInfo) info : StreamInfo.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Assets are opened relative to the playlist folder, e.g. folder
                                // "a" and uri "b.mp3" open "a/b.mp3"; an empty or null folder uses
                                // the uri alone.
                                String uid = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    uid = folder + "/" + uid;
                                }
                                AssetFileDescriptor fd = Radio264826.this.
                                        getAssets().openFd(uid);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] {
                                    item.uri
                                });
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, e.g. after a restore without one, the progress dialog
                    // is removed on the next loop pass instead of during preparation.
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        } else if (showingTrackInfo &&
                trackInfoView != null) {
            TextView titleTextView = (TextView)trackInfoView.
                    findViewById(R.id.title_text);
            if (titleTextView != null) {
                String title;
                // A missing or empty title shows the track_has_no_title text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                titleTextView.setText(title);
            }
            View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.
                    findViewById(R.id.artist_text);
            // Each field shows its heading, divider and text together, or hides all three with
            // GONE so no empty row remains.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.
                    findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.
                    findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.
                    findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView = (TextView)trackInfoView.
                    findViewById(R.id.description_text);
            if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The saved scroll is applied through post so it runs after the new text has
                    // been laid out.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        Runnable scrollRunnable = new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        };
                        scrollView.post(scrollRunnable);
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean superReturn = super.onPrepareOptionsMenu(menu);
        return superReturn;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                            requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including those passed to the base class.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio264826_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000;   // One day
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is only stored while the info dialog shows; otherwise onCreate reads
        // the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    // ----
    // Life cycle
    // ----

    @Override
    protected void onStart() {
        // Binds the player, registers the receivers and refreshes the bar; onStop reverses each
        // step.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // Start (and bind to) the audio player service
        if (!serviceBound && !bindRequested) {
            // Marked before bindService so a second onStart before the connection does not bind
            // again.
            bindRequested = true;
            Intent playerIntent = new Intent(
                        "com.mivorio.dev889414.app1043743.audio.action.START",
                        null, this, AudioService.class);
            playerIntent.putExtra(
                        "com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the player if needed; the PLAYER_TYPE extra tells it which
            // player is asking.
            bindService(playerIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // Receives notifications from the audio player service
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.mivorio.dev889414.app1043743.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev889414.app1043743.Radio264826.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev889414.app1043743.Radio264826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev889414.app1043743.Radio264826.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev889414.app1043743.Radio264826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev889414.app1043743.Radio264826.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the player's state at once when the connection is already up.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when the manager is not already saving or expanding it, so two
        // writes do not overlap.
        if (playlistExpandable &&
                    !Radio264826_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when a bind was only requested, too, because the connection passed to
        // bindService must be released either way.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Dropping the cached views makes the next updateNowPlaying look them up again and rewrite
        // the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackground, int toolbarTextAccent) {
        // A background of -1 means no swatch colour; only a real colour is applied to the controls
        // bar.
        if (toolbarBackground != -1) {
            toolbarColor = toolbarBackground;
            LinearLayout mediaBarContainer = findViewById(R.id.music_controls);
            if (mediaBarContainer != null) {
                mediaBarContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextAccent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout; the controls stub and the recycler are
        // looked up in it by onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Clears the fetch state, then on the main thread swaps the progress dialog for the info
     * dialog. showingTrackInfo is set before showDialog(2) because onPrepareDialog fills the view
     * only while it is true.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    updateTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio264826.this.showDialog(2);
                    Radio264826.this.isNewTrack(item.uri);
                }
            });
        }
    }

    /**
     * Writes the mode to this list and the player's list, which may be the same object, and stores
     * it under PLAYLIST_MODE. commit writes synchronously, and a toast follows only for a
     * non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the mode through the player's setter, sets it on this list, stores it under
     * REPEAT_MODE, and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateTrackInfo(AudioItem item, StreamInfo info) {
        // Null info, or the object returned by StreamInfo.empty(), gives the item title alone and
        // an empty status block.
        if (info == null || info == StreamInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");
            // A stream title is added after a blank line, e.g. "Jazz" and "Song" give "Jazz", an
            // empty line, then "Song".
            if (info.getTitle().length() > 0) {
                trackInfoTitle = item.title + separator +
                        separator + info.getTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // The status block has five lines: online or offline depending on whether status is
            // non-zero, current and unique listeners, peak, maximum and bitrate, each from a
            // formatted string resource.
            trackInfoShoutcast = getString(info.status != 0 ?
                        R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            separator +
                            getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) +
                            separator +
                            getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                            separator +
                            getString(R.string.metadata_max_listeners,
                                        info.maxListeners) +
                            separator +
                            getString(R.string.metadata_bitrate,
                                        info.bitrate);
        }
        // Artist, album and year are always cleared, so those rows stay hidden and the description
        // comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener
                                        dialogListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons and tells them apart by the which argument; the cancel
        // listener covers back presses and taps outside.
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(text).
                setPositiveButton(android.R.string.ok, dialogListener).
                setNegativeButton(android.R.string.cancel, dialogListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Play and pause swap visibility; the player only counts as playing when it holds this list,
     * so another list's playback shows the play button here.
     */
    private void updateControls(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and a file that exists at the
     * service's cache path.
     */
    private boolean isInCache(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null uid is never new; any other uid is new unless it equals lastBadHtml.
     */
    private boolean isNewTrack(String uid) {
        return (uid != null && !uid.equals(lastBadHtml));
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // The request is recorded first so onActivityResult can resume it after the settings
        // screen.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;

                                // OK opens the system write-settings screen for this package and
                                // returns early so the pending request survives until
                                // onActivityResult; Cancel and dismissing clear it.
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                    intent.setData(Uri.parse("package:com.mivorio.dev889414.app1043743"));
                                    startActivityForResult(intent, 50);
                                    return;

                                default:
                                    break;
                            }
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    });
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, when no row is fully visible, becomes 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The list's playback state name and current index are stored along with
                        // the scroll position.
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a bound player whose list equals this one; most UI updates from the
        // player depend on it.
        return (audioService != null &&
                    playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()));
    }

    private void stopBlink() {
        // Stopping also forces the time view visible, since a blink can stop on its hidden phase.
        if (blinkController != null &&
            currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds "title (album, artist, year)" and skips missing parts, e.g. title "News", album
     * "Live" and artist "Band" give "News (Live, Band)". Remote items append their uri; a missing
     * title uses the uri alone. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Use the stream address if there is no title
                String streamName = item.uri;
                if (streamName != null && streamName.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private static String getEventName() {
        // Lowercases the type name, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // From API 23 write access to system settings is granted per app and must be checked;
        // earlier versions grant it at install, so the check returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev889414.app1043743.Radio264826.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio264826_PlaylistManager.class);
        // The manager is given an empty expander-built list as the current slot before the expand
        // request, together with the resource arrays and the file to save to afterwards.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264826/radio_playlist_1043743_889414_264826";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio264826_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio264826_track_files);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio264826_track_titles);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio264826_track_descriptions);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio264826_track_types);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME",
                    "Radio264826_playlist.json");
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, or points the
     * existing one at the current list, then restores the saved scroll position.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio264826));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        // Pending auto-play only runs with a list and a bound player; otherwise the request waits
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the player is stopped, or
                // paused on a different list; paused on this same list it stays paused.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a resume request nothing more happens and resumePlayback stays as it is.
                if (!resumePlayback) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            resumePlayback = false;
        }
    }

    private void requestStoragePermission(final int requestCode, int position) {
        // Recorded up front because both the rationale dialog and the system prompt report back
        // later.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the confirm dialog explains first; otherwise the
            // prompt appears directly. The sound code 1 to 3 is used as the request code so
            // onRequestPermissionsResult can tell the types apart.
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads the field at click time, so it still holds the code
                                    // recorded when the dialog opened.
                                    ActivityCompat.requestPermissions(Radio264826.this,
                                            new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                                    pendingRequestCode);
                                    return;

                                default:
                                    break;
                            }
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                        requestCode);
            }
        } else {
            // Storage is already granted, so the sound is set at once and the pending request
            // cleared.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the saved JSON list; maxAgeMillis bounds how old the file may
        // be, and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent(
            "com.mivorio.dev889414.app1043743.Radio264826.PlaylistManager.action.LOAD",
                null, this, Radio264826_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264826_playlist.json");
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void showToast(String s) {
        // Null or empty messages are ignored; otherwise the single Toast gets the new text and is
        // shown again.
        if (s != null && s.length() > 0) {
            int duration = Toast.LENGTH_SHORT;
            if (toast == null) {
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int toolbarTextAccent) {
        // -1 means no swatch accent: the colour comes from the toolbar theme, and when that
        // attribute does not resolve textColor keeps its previous value.
        if (toolbarTextAccent == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextAccent =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = toolbarTextAccent;
            }
        } else {
            textColor = toolbarTextAccent;
        }
        // The accent defaults to the text colour and is only refined when a toolbar theme is
        // available.
        accentColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                textColor);
        }
        ImageView imageView;
        // The play, pause and stop icons are tinted with SRC_IN and the title and time get the
        // same text colour, so the bar matches the toolbar.
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtone(int position, int ringtoneType) {
        // Needs mounted external storage, a valid row, a non-live item and, for ringtones only, a
        // phone radio; each failure shows a toast naming the sound type.
        if (Environment.MEDIA_MOUNTED.
                equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        String errorMessage =
                                getString(R.string.unable_to_set_live_stream,
                                        typeName(ringtoneType));
                        Toast.makeText(this, errorMessage,
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist folder for locating the
                            // file, and the RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage =
                    getString(R.string.unable_to_set_no_external_storage,
                            typeName(ringtoneType));
            Toast.makeText(this, errorMessage,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String s) {
        // Looked up on first use and then reused.
        if (currentTimeView == null) {
            currentTimeView =
                (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void playTrack(int index) {
        // The list's current index is set before the item is read, so the player and the list
        // agree on the selection.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so recyclerView must exist; without an adapter, an
        // item or a bound player nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ?
                (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent =
                new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra(
                        "com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so updateNowPlaying looks the view up again and writes the new track's
            // title.
            trackTitleView = null;
            // When not yet connected, binding with the play intent lets onServiceConnected refresh
            // the bar, so the update below is skipped.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void setTrackTitle(String s) {
        // The text is remembered even when the view is missing, so it can be saved and shown after
        // recreation.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private String typeName(int ringtoneType) {
        int stringId;
        // Maps the three RingtoneManager types to their display names; any other type throws
        // IllegalArgumentException.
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
                throw new IllegalArgumentException("Invalid type: " +
                    ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Hands a new list to the player, keeping the player's current track. A player holding a
     * different list keeps it untouched; a player with no list receives the new one directly.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.init();
                if (oldPlaylist != newPlaylist) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrack = oldPlaylist.getCurrentIndex();
                    // When the old index no longer points at the player's current item, that item
                    // is looked up in the new list first by item, then by uri; -1 leaves the new
                    // list's index unchanged.
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(
                            oldPlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack =
                                    newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack =
                                    newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The player's state is copied so the new list's rows show the right playback
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev889414.app1043743.Radio264826.PlaylistManager.action.SAVE",
                null, this, Radio264826_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264826_playlist.json");
        // The manager reads the list to save from its static slot, so the slot is filled before
        // the save request.
        Radio264826_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    // The shuffle mode comes from this list, then the player, and is sequential otherwise
    private Playlist.ShuffleMode getShuffleMode() {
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

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this shared file, apart from the activity-private
        // preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev889414.app1043743.AudioActivity",
            MODE_PRIVATE);
    }

    private void resetProgress() {
        // The seek bar is looked up here if needed so a stop resets it even before any progress
        // update has run.
        if (seekBar == null) {
            seekBar =
                (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * With the menu item present the animation starts now and the deferred flag is cleared;
     * otherwise the flag is set so onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean deferRefresh = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            deferRefresh = true;
        }
        progressWhenReady = deferRefresh;
    }

    /**
     * PHONE_TYPE_NONE, as on devices without a phone radio, means no ringtone can be set; a
     * missing TelephonyManager counts as available.
     */
    private boolean isPhoneAvailable() {
        boolean available;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                available = false;
            } else {
                available = true;
            }
        } else {
            available = true;
        }
        return available;
    }

    private void stopRefreshAnimation() {
        // Also clears any deferred start so a later menu creation does not restart the animation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void updateNowPlaying() {
        // Only acts while the player holds this list. The title is written only when the view is
        // not cached, which is why onStop and playTrack clear it.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    setCurrentTime("0:00");
                }
                // While playing, the progress loop starts after one second and re-posts itself
                // from then on.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

}
