/*
 * Shows a station playlist, drives playback through a bound AudioService and keeps the controls,
 * seek bar and list rows in step with that service. The list is either built at once from resource
 * arrays or comes from a playlist manager service. That service's load, expand and save results
 * arrive as local broadcasts and replace the shared playlist field. Playback state, position and
 * now-playing text also arrive as local broadcasts, but they are acted on only while the service
 * plays this same list. A second bound service handles the audio cache, and row context menus
 * route through group ids to cache, sharing, track-info and system-sound actions. Services are
 * bound and receivers registered in onStart and released in onStop, so handlers must cope with
 * either service being null.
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
 * Acts as the click listener for its own transport buttons, and as the row-click and
 * row-context-menu listener handed to the PlaylistAdapter in updateList.
 */
public class Radio264817 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean isEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityState parentChecker = new MivorioActivity.ActivityState();

    /**
     * Resource id used to resolve the app name for fallback share text; -1 means not yet resolved,
     * and onCreate fills it once.
     */
    int defaultListIndex = -1;
    /**
     * Request code and track position of a system-sound action that is waiting on a permission
     * grant or on the write-settings screen; -1 in either means nothing is pending. They live only
     * in memory, so a recreated activity starts again with -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Refreshed from the podcast preferences in each onStart.
     */
    private PlayerMode playbackType = PlayerMode.STREAM;
    /**
     * Set when playbackConnection connects and cleared in onDestroy; uses check it for null
     * because broadcasts and clicks can arrive before binding finishes.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; while it is null, the cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The list this screen shows. The playlist manager broadcasts replace it wholesale, and it is
     * swapped for the service's own object when both describe the same list.
     */
    private Playlist playlist;

    private Toast toast = null;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Whether the track resources describe a list that the playlist manager must expand rather
     * than one built in place; it decides loading in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Asks for track 0 to start once both the list and the service are ready; updateList and
     * onServiceConnected consume it and clear it.
     */
    private boolean pendingAutoPlay;

    /**
     * Phase of the blink cycle: the next tick makes the time visible when this is true and hides
     * it when false.
     */
    private boolean timeVisible = false;

    /**
     * serviceBound is set only once the connection reports in, while serviceBinding covers the gap
     * after bindService is called. Together they keep onStart from binding twice and let onStop
     * unbind in both states.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Which system-sound entries the row context menu offers; the selection handler checks the
     * same flags again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set when a configuration-change instance is retained and cleared on pause.
     */
    private boolean retainingInstance;
    private AudioCacheController.StatusListener cacheLoader;

    /**
     * Item whose info dialog is loading. It is kept across recreation through the saved state so
     * the dialog can pick it up again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup. The progress dialog's cancel and onDestroy cancel it, and each of its
     * callbacks clears it.
     */
    TrackInfoTask currentTask;
    /**
     * Uri restored from saved state under the LastBad7Html key; isNewHtml treats a uri equal to it
     * as not to be fetched. Being volatile, a write to it is seen by other threads that read it.
     */
    volatile String lastBadHtml;

    private CacheSyncTask cacheTask;

    private boolean showShareAction = true;

    private boolean cacheBound;

    /**
     * Last text given to the title view. It is kept even when the view is missing, so it can be
     * saved, restored and compared against the no-track text.
     */
    private String statusText;
    /**
     * Set when the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu starts the spinner late.
     */
    private boolean startProgressWhenReady;

    /**
     * Inflated content of the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Saved scroll offset of the info text, restored by a posted scroll once the dialog is laid
     * out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private int toolbarColor;
    /**
     * Default colour is white at alpha 0xdf, used until applyToolbarColors resolves the theme
     * colour.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Built with the looper of the thread that constructs the activity, which is the main thread,
     * so runnables posted here run where views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation read from the default display in onCreate; -1 means it was not read.
     */
    private int displayRotation = -1;

    /**
     * Track index passed in the launch intent under AutoPlayTrack; -1 means none. Whichever of
     * onServiceConnected or updateList first sees both the list and the service plays this track
     * and resets the field.
     */
    private int autoPlayTrack = -1;

    /**
     * Returns false for a null uri and for one equal to lastBadHtml, and true otherwise. For
     * example, with lastBadHtml unset (null), any non-null uri counts as new, since equals(null)
     * is false.
     */
    private boolean isNewHtml(String htmlHashMorT) {
        boolean good;
        if (htmlHashMorT == null) {
            good = false;
        } else {
            good = !htmlHashMorT.equals(lastBadHtml);
        }
        return good;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create();
        confirmDialog.show();
    }

    /**
     * Takes the lookup result and clears the in-flight markers at once. It then posts the dialog
     * work to the handler, so that work runs on the main thread whichever thread delivered the
     * result.
     */
    private void showTrackInfo(AudioItem item, StreamInfo trackInfo) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Dismisses and discards the progress dialog before the info dialog opens.
                    removeDialog(3);
                    String shoutcastText;
                    // StreamInfo.empty() is compared by identity and means no stream data, so only
                    // the item's own title is shown.
                    if (trackInfo != null && trackInfo != StreamInfo.empty()) {
                        // Worked example: an item titled Radio A with a stream title Song B gives
                        // Radio A, two line separators, then Song B. An empty stream title leaves
                        // just Radio A.
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 is shown as offline and any other value as online; the
                        // following lines fill the listener, peak, maximum and bitrate templates
                        // from the stream info fields.
                        shoutcastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so onPrepareDialog hides their sections;
                    // only the title, the stream block and the item's description remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog on first use and runs onPrepareDialog, which
                    // copies these fields into the views.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The pause button appears only when it is asked for and the service plays this screen's list;
     * otherwise the play button is shown. Both views are looked up on first use and then cached in
     * their fields.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's cache path for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity this task reads and updates. It is used without a null check, so it must be
         * set before execute.
         */
        Radio264817 owner;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // The background pass returns a Boolean. The list is redrawn only if that pass
            // reported a change and the task was not cancelled in the meantime.
            final Boolean result = (Boolean)obj;
            if (!isCancelled()) {
                if (result && owner.recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Works from the activity's fields on the task's worker thread; the loops stop early
            // once the task is cancelled, as onStop does.
            final Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && owner.audioCacheService != null)
            {
                // Both flags are read once per pass, so a settings change made during a pass takes
                // effect on the next run.
                boolean enabled = NetworkUtils.isCacheAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (owner.audioService != null)
                {
                    // When the service plays another list, the empty item is compared instead of a
                    // real one, so no row counts as current below.
                    boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasCacheEntry(uri))
                            {
                                CacheItem cacheEntry = owner.audioCacheService.getCacheItem(uri);
                                // A pinned entry keeps its pin only while caching is allowed and
                                // its file still exists; otherwise the pin is dropped and the row
                                // counts as changed.
                                if (cacheEntry.pinned)
                                {
                                    if (!(enabled && owner.isCachedFilePresent(cacheEntry.fileName)))
                                    {
                                        owner.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned downloaded entry is pinned when caching is
                                    // allowed and its file is present, and reset to NONE
                                    // otherwise; either way the row counts as changed.
                                    if (enabled && owner.isCachedFilePresent(cacheEntry.fileName))
                                    {
                                        owner.audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState state = cacheEntry.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is downloadable and not from a live source.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLive())
                                    {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem))
                                {
                                    // An entry still marked playing or streaming that is not the
                                    // current item of the list the service plays is set to
                                    // STOPPED.
                                    owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's status is then set from the live player:
                            // STREAMING or PLAYING while it plays, PAUSED while it is paused, and
                            // left alone when stopped. This step runs whether or not the uri had a
                            // cache entry.
                            if (playingThisPlaylist && isCurrentItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only pins are reconciled. Pinned entries with a
                    // usable file are skipped, other pinned entries lose the pin, and unpinned
                    // entries that are not downloaded are skipped. Downloaded entries are pinned
                    // or reset as above, and each change that falls through marks the list as
                    // changed.
                    int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasCacheEntry(uri))
                            {
                                CacheItem cacheEntry = owner.audioCacheService.getCacheItem(uri);
                                if (cacheEntry.pinned)
                                {
                                    if (enabled && owner.isCachedFilePresent(cacheEntry.fileName))
                                    {
                                        continue;
                                    }
                                    owner.audioCacheService.setPinned(uri, false);
                                }
                                else
                                {
                                    if (cacheEntry.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (enabled && owner.isCachedFilePresent(cacheEntry.fileName))
                                    {
                                        owner.audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed as the untyped AsyncTask result; onPostExecute casts it back.
            return new Boolean(changed);
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, final IBinder binder)
        {
            // The binder hands over the service through its serviceRef; the null checks below
            // allow for get returning nothing.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons first, then restarts the blink if this list is
            // paused in the service.
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service holds the same list, the screen adopts the service's object
                    // so both share one current index and state, and the adapter is pointed at it.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        @SuppressWarnings("unchecked")
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // A service with no list, or an empty one, is handed this screen's list. A
                    // service holding some other non-empty list is left alone.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track from the launch intent wins over a plain auto-play request, which plays
                // track 0. Both markers are cleared so that updateList does not play again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, final IBinder binder)
        {
            // Same binder pattern as the playback connection.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // The shared cache store is selected before the station-specific cache file name is
            // passed to mergeAndDeleteCache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio264817_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cache loader is dropped together with the connection.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the visibility of the time display while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Maps the sound type codes 1, 2 and 4 used by setRingtoneForItem to display names for error
     * toasts; any other code throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Remembers the request, then checks the external-storage write permission. Without it, a
     * rationale dialog may ask first and request the permission on OK; otherwise the system
     * request is made directly. The answer comes back in onRequestPermissionsResult. With the
     * permission, the sound is set at once, with request codes 1, 2 and 3 mapping to sound types
     * 1, 2 and 4.
     */
    private void startRingtoneSetting(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackIndex;
        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or dismissing clears the pending request, so a
                                        // later grant cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode doubles as the permission
                                        // request code, so the result can be routed to the right
                                        // sound type.
                                        ActivityCompat.requestPermissions(Radio264817.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
                return;
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(trackIndex, 1);
                    break;

                case 2:
                    setRingtoneForItem(trackIndex, 2);
                    break;

                case 3:
                    setRingtoneForItem(trackIndex, 4);
                    break;

                default:
                    break;
            }
            // Cleared after a direct set, matching the cleanup that follows a permission result.
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Routes a grant by request code to the track stored in pendingTrackPosition, using the same
     * mapping as startRingtoneSetting. If the activity was recreated in between, that field is
     * back to -1, so setRingtoneForItem fails the index check and shows the could-not-get-item
     * toast. A denial does nothing, and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackPosition, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackPosition, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Treats telephony as present unless the manager exists and reports PHONE_TYPE_NONE; a null
     * manager counts as available.
     */
    private boolean isTelephonyAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean available = true;
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                available = false;
            }
        }
        return available;
    }

    /**
     * Checks, in order, for mounted external storage, a loaded playlist, a valid index, a non-live
     * source, and telephony for the ringtone type 1 only. Each failure shows a toast. On success,
     * the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setRingtoneForItem(final int trackIndex, final int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                selectedItem = playlist.getItem(trackIndex);
            }

            if (selectedItem != null) {
                if (selectedItem.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isTelephonyAvailable() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup, so the text is kept even when the view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Null or empty messages are ignored. One Toast is reused, so a new message replaces the text
     * of the one showing instead of queueing behind it.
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

    /**
     * Writes the mode to this list, to the service's list (which may be a different object), and
     * to the audio preferences, where getPlaybackMode reads it first. commit writes synchronously
     * before returning.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Stored in the same three places as the shuffle mode, except that the service is told through
     * setRepeatMode. Lists that arrive through the playlist manager receiver are still reset to
     * OFF, while this preference stays.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Does nothing unless the service plays this list. The title is pulled from the service only
     * when the cached title view is null, which playTrack and onStop arrange. A position of -1
     * shows 0:00. While playing, progressUpdater is scheduled one second out and then reschedules
     * itself.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves this list's cursor, then looks the item up through the adapter; with no adapter item
     * or no service, nothing is sent. The service gets this list and a play intent carrying the
     * index. The title view reference is dropped so the next UI refresh reloads the title. If not
     * yet bound, it binds with the same intent and the connection callback refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        @SuppressWarnings("unchecked")
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem selectedItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", position);
                startService(playIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Reads the service position once a second while it plays, using the seek bar when one is
     * cached. A position of -1 sets the bar to -1 and shows 0:00. The loop ends by itself once the
     * service stops playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the service broadcasts registered in onStart; everything is ignored unless the
     * service plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String actionName = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED".equals(actionName)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.STATE");
                intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, since valueOf is given it
                // directly.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button, stops the blink, makes the time visible
                    // and resets the bar and time for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped resets the controls and blanks the title, unless the title already
                    // shows the no-track text, which is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the UI, which restarts the progress loop, and stops any
                    // blink left from a pause.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused swaps back to the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their per-track indicators follow.
                RecyclerView.Adapter adapter = Radio264817.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED".equals(actionName)) {
                // Position broadcasts move the bar when one is cached and always update the time
                // text.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. Non-empty text that arrives while the
                // service is stopped blanks the title, unless the title already reads no-track.
                // For example, a stopped service with title Song B that receives new text leaves
                // the title empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED".equals(actionName)) {
            }
            else if ("com.mivorio.dev889414.app1043743.broadcast.ERROR".equals(actionName)) {
                // An error carrying a message replaces the title; the message is not kept anywhere
                // else.
                String message = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // With no service or no list, nothing happens.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.init();
                // Nothing to reconcile when the service already holds this very list object.
                if (servicePlaylist != newPlaylist)
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is trusted only if its item matches the service's
                    // current item. Otherwise that item is searched in the new list, first as an
                    // item and then by uri. Example: index 4 points at another item while the
                    // playing one sits at 2 in the new list, so the cursor moves to 2. No match
                    // leaves -1 and the cursor untouched.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceCurrent = audioService.getCurrentItem();
                        if (serviceCurrent != null)
                        {
                            serviceIndex = newPlaylist.indexOf(serviceCurrent);
                            if (serviceIndex == -1)
                            {
                                serviceIndex = newPlaylist.indexOf(serviceCurrent.uri);
                            }
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes the service's playback state so the rows can show it.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no list; a list that differs from the service's
            // returns earlier and is not handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles results of the playlist manager service, which publishes the list through its static
     * loaded-playlist slot rather than in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev889414.app1043743.Radio264817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed against the list shown before this result replaces it: true when the
                // service has no list or plays that same list.
                final boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Repeat is reset to OFF on every load, while shuffle follows the stored
                // preference.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                final Playlist p = Radio264817_PlaylistManager.getLoadedPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateList();
                    // Saves the list just loaded back through the manager.
                    savePlaylist();

                    // autoPlay only hands the list to the service again; playback itself is not
                    // started here.
                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev889414.app1043743.Radio264817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the list from its resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev889414.app1043743.Radio264817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as a load, without the save, since expandPlaylist asks the manager
                // to save after expanding. The refresh spinner stops whether or not a list came
                // back.
                final boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                final Playlist p = Radio264817_PlaylistManager.getLoadedPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateList();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev889414.app1043743.Radio264817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev889414.app1043743.Radio264817.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion failure has an effect here: it stops the refresh spinner. A
                // status name that is not a PlaylistStatus constant makes valueOf throw.
                String statusKey = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionName = intent.getAction();
            if ("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
            }
            else if ("com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR".equals(actionName)) {
            }
        }
    }

    /**
     * Builds radio_event from the lowercased type word.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action and its item id as the row position, which
     * onContextItemSelected reads back. Track info is offered only when the row has an item, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set when the menu was built; -1 marks an entry
        // that is not a row action, and that entry goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1, 2 and 3 set the ringtone, notification and alarm sound. Without
            // write-settings access, the user is first sent to the settings screen, and
            // onActivityResult resumes with the same request code.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSetting(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSetting(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSetting(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            // Shares a listening line for the row's item, falling back to the app name when the
            // built text is empty; a missing list or item only shows a toast.
            case 4:
                if (shareEnabled) {
                    AudioItem selectedItem = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String shareText = buildListeningText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNameResolver.resolve(this, defaultListIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Stores the item and opens the progress dialog; onPrepareDialog starts the lookup
            // from pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (selectedItem.source.isLive()) {
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        } else {
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                }
                break;

            // Both group ids simply play the row.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop apply only when the row is the current track of the list the
                // service plays; other rows are ignored.
                if (audioService != null &&
                        playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent switchIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(switchIntent);
                }
                break;

            case 17:
                if (audioService != null &&
                        playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent switchIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(switchIntent);
                }
                break;

            // Downloads the item and plays it once done. A play intent for the row carries player
            // type 3, the list id, the manager's action prefix, the title and a pending
            // playlist-load intent. It is wrapped in a PendingIntent that is handed to the
            // download. Each PendingIntent takes a fresh request code from IdGenerator, so earlier
            // ones with equal intents are not reused.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                        final int requestId = IdGenerator.next();
                        final Playlist autoPlaylist = playlist;
                        final String title = selectedItem.title;
                        final Intent playIntent = new Intent("com.mivorio.dev889414.app1043743.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
                        if (autoPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_ID", autoPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_MANAGER_PREFIX", Radio264817_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TITLE", title);
                        }

                        // The load intent names the same playlist file that savePlaylist writes.
                        final Intent loadPlaylistIntent = Radio264817_PlaylistManager.newLoadIntent(this, "Radio264817_playlist.json");
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise the same request goes to AudioCacheService as a start
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true,
                                        autoPlayIntent);
                            }
                            else {
                                final Intent downIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", selectedItem.uri);
                                downIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", true);
                                downIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downIntent);
                            }
                        }
                        else {
                            // Returns at once, so the analytics calls below are skipped.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // A plain download without auto-play, for downloadable non-live items only, with the
            // same bound-or-intent fallback.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        }
                        else {
                            final Intent downIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", selectedItem.uri);
                            downIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", false);
                            startService(downIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Deletes the cached copy, through the bound service or through a delete intent.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.uri);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Erases the saved position. For the current track of the playing list, the player
            // position is reset as well. For other rows, this needs the bound cache service. The
            // rows are redrawn only if something was erased.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean erased = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(trackIndex);
                            audioCacheService.updateProgress(uri, 0);
                        }
                        erased = true;
                    }
                    else if (audioCacheService != null)
                    {
                        String uri = playlist.getUri(trackIndex);
                        audioCacheService.updateProgress(uri, 0);
                        erased = true;
                    }

                    if (erased)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Formats title (author, album, year), skipping missing parts; the author comes from the
     * item's shoutcast field. Example: title T, author A, no album and year Y gives T (A, Y);
     * album B alone gives T (B); no extras leaves T. Remote items get a space and their uri
     * appended. An empty title falls back to the uri alone. The result is always wrapped in the
     * listening_to template.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String author = audioItem.shoutcast;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAuthor || hasAlbum || hasYear) {
                    String p = title + " (";
                    if (hasAuthor) {
                        p = p + author;
                        if (hasAlbum) {
                            p = p + ", " + album;
                        }
                        if (hasYear) {
                            p = p + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            p = p + year;
                        }
                    } else {
                        p = p + album;
                        if (hasYear) {
                            p = p + ", " + year;
                        }
                    }
                    title = p + ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                listeningText = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the controls and the list, restores saved dialog and status state, then obtains a
     * playlist. When the manager is idle, it either requests a load of an expandable list or
     * builds a fixed one from resource arrays. When the manager is busy, it only restores the
     * flags and the spinner. The manager's answer arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio264817_activity_title);

        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // The radio control layout replaces the stub; with NO_ID the inflated root keeps the
            // id given in its layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        // The recycler must be present in the layout; its adapter is created later by updateList.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultListIndex == -1) {
            defaultListIndex = AppNameResolver.getAppNameResId(this);
        }

        boolean syncOnLoad = false;
        // The keys read here must match those written in onSaveInstanceState. A dialog that was
        // open or loading sets syncOnLoad.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            syncOnLoad = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                syncOnLoad = true;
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

        Intent intent = getIntent();
        if (intent != null) {
            // An intent without AutoPlayTrack gives -1, meaning no track to start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        if (!Radio264817_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264817_track_types, R.array.Radio264817_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The 86400000 ms age limit becomes zero when track info was showing or loading
                // before recreation.
                long maxAge = 86400000;
                if (showingTrackInfo || syncOnLoad) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A fixed list is built synchronously from the track resource arrays, with
                // automatic expansion, the stored shuffle mode and repeat off.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio264817/radio_playlist_1043743_889414_264817";
                builder = builder.addTracks(this, R.array.Radio264817_track_files, R.array.Radio264817_track_titles,
                        R.array.Radio264817_track_descriptions, R.array.Radio264817_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name names this station as the list's owner, so the playback
                // notification reopens it.
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                updateList();
            }
        }
        else {
            // Only a fresh start recomputes the flags; a restore keeps the saved ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264817_track_types, R.array.Radio264817_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio264817_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors for the theme's text colour.
        applyToolbarColors(-1);
    }

    /**
     * Keeps share as an always-shown icon or removes it, and keeps the refresh item only when
     * needed. The refresh item's reference is stored so the spinner can expand it. A spinner asked
     * for before this point is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it marks the start as
     * pending for onCreateOptionsMenu. Example: expandPlaylist called from onCreate runs before
     * the menu exists, so the flag is set and the spinner starts when the menu is created.
     */
    private void startRefreshAnimation() {
        boolean ready = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            ready = false;
        }
        startProgressWhenReady = ready;
    }

    /**
     * Also clears any pending start, so a result that arrives before the menu exists cancels the
     * spinner too.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled false are also passed to the superclass, which then decides the
        // return value.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the expansion rebuilds the list.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Shuffle choices are stored here and also passed on to the superclass.
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Repeat choices need a loaded list; without one, the superclass handles the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent switchIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(switchIntent);
                    break;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Prefers the service's now-playing text unless it is empty or the no-track text, and
            // adds the uri for a remote current item. With no current service track, the list's
            // current item is formatted instead. An empty result falls back to the app name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    shareText = buildListeningText(selectedItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameResolver.resolve(this, defaultListIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Seeds the manager's loaded-playlist slot with a list built without adding tracks, carrying
     * the path, owner and modes. It then asks the manager to expand the track resources into that
     * list and save it under the playlist file name. The result returns as PLAYLIST_EXPANDED,
     * which stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264817.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio264817_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio264817/radio_playlist_1043743_889414_264817";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio264817_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264817_track_files);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264817_track_titles);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264817_track_descriptions);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264817_track_types);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264817_playlist.json");
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and reuses it afterwards, then scrolls to the saved
     * first row and handles auto-play. A launch-intent track plays when the service is stopped, or
     * paused on another list. For example, with autoPlayTrack 3 and the service paused on this
     * same list, nothing plays and the request is dropped. Without a launch track, a pending
     * auto-play plays track 0 under the same test.
     */
    private void updateList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio264817));
        }
        else {
            @SuppressWarnings("unchecked")
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Saved by saveListState; 0 when it was never saved.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean autoPlay = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlay)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!pendingAutoPlay) {
                return;
            }
            else {
                final boolean autoPlay = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlay)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the age limit. Its answers are
     * handled by PlaylistManagerReceiver, where a not-loaded answer triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMs) {
        final Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264817.PlaylistManager.action.LOAD",
                null, this, Radio264817_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264817_playlist.json");
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and the literals read back in onCreate; changing
     * one side loses the saved value.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Cancels any running info lookup, clears its markers and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264817_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Saves the scroll position and the list cursor on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache pass, unbinds, unregisters what onStart set up, and drops cached views so later
     * updates look them up again. The spinner is stopped here because the manager's result can no
     * longer reach the unregistered receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio264817_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also while only binding means a connection that completes late is not left
        // bound.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On return from the background, an expandable list is reloaded: a manager status of EXPANDED
     * runs the expansion again and SAVED reloads from the file. Other statuses leave the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            final PlaylistStatus status = Radio264817_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // One day in milliseconds.
                long maxAge = 86400000;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Binds with the START action and player type 3 unless a bind is done or pending, then
     * registers the three local receivers. The closing UI refresh works with whatever service is
     * already known; the connection callback refreshes again once binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent playIntent = new Intent("com.mivorio.dev889414.app1043743.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev889414.app1043743.Radio264817.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.Radio264817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.Radio264817.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.Radio264817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.Radio264817.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining the instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the pending lookup item, the last bad uri, the dialog flag and fields, the spinner
     * and refresh flags, and the status text, all read back in onCreate. The scroll offset is
     * measured from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);

        savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * A colour of -1 means the toolbar theme's text colour is used. Since -1 is also the ARGB
     * value of opaque white, a white passed in is treated the same way. The tint follows the theme
     * accent whenever a toolbar theme resolves. Play, pause, stop, title and time all take the
     * text colour.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = color;
        }
        tintColor = this.textColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.textColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and paints it entirely in the text colour.
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor)
    {
        // -1 means no vibrant colour, so the controls keep their background.
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Publishes the current list through the manager's static slot before starting the save, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264817.PlaylistManager.action.SAVE",
                null, this, Radio264817_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264817_playlist.json");
        Radio264817_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * A fixed preferences file name, so any screen that uses the same name shares the stored
     * shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev889414.app1043743.AudioActivity", MODE_PRIVATE);
    }

    // Shuffle mode applied to new playlists.
    private Playlist.ShuffleMode getPlaybackMode() {
        // Precedence is the stored preference, then this list, then the service, then SEQUENTIAL.
        // A stored name that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode currentMode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            currentMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (currentMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            currentMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return currentMode;
    }

    /**
     * Saves the first fully visible row (0 when none is), plus this list's playback state name and
     * cursor, in the activity's private preferences; updateList scrolls back to that row.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        // Stored by enum name, so reading it back needs a matching constant.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends this list and its cursor to the service, while pause and stop are forwarded to
     * it. Previous and next go to the service only when it plays this list; otherwise they move
     * this list's cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int itemId = v.getId();
        if (itemId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // With no list, index 0 is sent; a list without a current track sends its cursor
                // as it is.
                final int listIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", listIndex);
                playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (itemId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent switchIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(switchIntent);
            }
        }
        else if (itemId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent switchIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(switchIntent);
            }
            else if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        else if (itemId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent switchIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(switchIntent);
            }
            else if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                playlist.next(Playlist.AddMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        else if (itemId == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
            final Playlist.ShuffleMode mode = getPlaybackMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (itemId == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a list it
            // starts from OFF.
            final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    /**
     * True only when both exist and the service's list matches by isSameAs rather than by
     * identity.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Result code for the write-settings screen, kept apart from the permission request codes 1 to
     * 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Stores the request, explains it, and on OK opens the system write-settings screen for this
     * package; onActivityResult picks the request up again. Declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev889414.app1043743"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * After the settings screen, granted write access resumes the stored request through
     * startRingtoneSetting, which still checks the storage permission; without access, the request
     * is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    startRingtoneSetting(pendingRequestCode, pendingTrackPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dialog 3 starts the info lookup for pendingTrackItem; dialog 2 copies the track-info fields
     * into its views each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live items are fetched with MediaRequest only when isNewHtml accepts the
                    // uri. Otherwise the info dialog opens at once with empty stream data, showing
                    // just the item title and description.
                    if (audioItem.source.isLive()) {
                        if (isNewHtml(audioItem.uri)) {
                            this.pendingTrackItem = audioItem;
                            // Each callback clears the in-flight markers. Success goes through
                            // showTrackInfo, while errors and cancels dismiss the progress dialog
                            // and show a toast on the handler.
                            final TrackInfoTask.Listener loadTrackInfoCallback = new TrackInfoTask.Listener() {

                                @Override
                                public final void onTrackInfo(StreamInfo result) {
                                    currentTask = null;
                                    pendingTrackItem = null;
                                    showTrackInfo(audioItem, (StreamInfo)result);
                                }

                                @Override
                                public final void onError(String message, int msgResId) {
                                    currentTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);
                                                Toast.makeText(Radio264817.this, R.string.metadata_error, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public final void onLoadCanceled() {
                                    currentTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);
                                                Toast.makeText(Radio264817.this, R.string.metadata_canceled, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };
                            final MediaRequest getStreamInfoTask = new MediaRequest(loadTrackInfoCallback);
                            currentTask = getStreamInfoTask;
                            getStreamInfoTask.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem = audioItem;
                        final TrackInfoTask.Listener loadTrackInfoCallback = new TrackInfoTask.Listener() {

                            @Override
                            public final void onTrackInfo(StreamInfo result) {
                                currentTask = null;
                                pendingTrackItem = null;
                                showTrackInfo(audioItem, (StreamInfo)result);
                            }

                            @Override
                            public final void onError(String message, int msgResId) {
                                currentTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            Toast.makeText(Radio264817.this, R.string.metadata_error, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void onLoadCanceled() {
                                currentTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            Toast.makeText(Radio264817.this, R.string.metadata_canceled, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks are opened from the app's assets, prefixed with the
                        // playlist folder when one is set; for example, folder Radio and uri a.mp3
                        // open Radio/a.mp3. Other items are read remotely by uri.
                        if (audioItem.isAsset()) {
                            final AssetInfoTask getTrackInfoTask = new AssetInfoTask(loadTrackInfoCallback);
                            currentTask = getTrackInfoTask;
                            try {
                                String track = audioItem.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    track = folder + "/" + track;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(track);
                                getTrackInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            Toast.makeText(Radio264817.this, R.string.metadata_error, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            final RemoteInfoTask getTrackInfoTask = new RemoteInfoTask(loadTrackInfoCallback);
                            currentTask = getTrackInfoTask;
                            getTrackInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                    break;
                }
                // Reached only when no item is pending; shows the error toast.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            Toast.makeText(Radio264817.this, R.string.metadata_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
            case 2: {
                // Nothing is filled until the info dialog's view exists and the flag says it
                // should be showing.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = trackInfoTitle;
                    // An empty title shows the no-title text.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text are shown together when its value is
                // non-empty and hidden together otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumView  != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text is laid out, when the full
                            // scroll range is known.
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Dialog 2 is the track-info dialog; its OK and cancel clear showingTrackInfo so a recreated
     * activity does not reopen it. Dialog 3 is an indeterminate progress dialog whose cancel stops
     * the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
                return trackInfoDialog;
            case 3:
                ProgressDialog getTrackInfoProgressDialog = new ProgressDialog(this);
                getTrackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
                getTrackInfoProgressDialog.setIndeterminate(true);
                getTrackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        // The cancel acts only while a lookup is running.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            // Discards the managed dialog, so the next showDialog(3) creates a
                            // fresh one.
                            removeDialog(3);
                        }
                    }
                });
                return getTrackInfoProgressDialog;
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
