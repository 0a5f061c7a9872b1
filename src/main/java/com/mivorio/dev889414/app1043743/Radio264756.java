/*
 * Runs a radio playlist screen: it shows tracks in a RecyclerView, drives a bound AudioService
 * with intents, and keeps its Playlist in step with the Radio264756_PlaylistManager service.
 * onCreate either asks the manager to load the saved JSON list or builds the list straight from
 * resource arrays. The manager answers with local broadcasts, which PlaylistManagerReceiver turns
 * into a new playlist that is merged with the service's one and shown. AudioServiceReceiver
 * mirrors playback state, position and now-playing text, but only while the service plays this
 * list. onStart binds and registers receivers and onStop undoes both, so the two must stay paired.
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

public class Radio264756 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    private static boolean sTesting  = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached for the "material" key.
     */
    private static MivorioActivity.ActivityState sThemeChecker = new MivorioActivity.ActivityState();
    /**
     * Local, in-process broadcast hub, set in onCreate. Every receiver registered through it in
     * onStart is unregistered through it again in onStop, so the same instance must be used for
     * both.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The control buttons are looked up lazily: onCreate and updateControlButtons search for them
     * only while the field is null. A button missing from the layout leaves its field null, and
     * its listener and visibility handling are skipped.
     */
    private ImageButton     playButton;
    private ImageButton     pauseButton;
    private ImageButton     stopButton;
    /**
     * Looked up lazily in the Stopped branch and cleared in onStop. While it is null, position
     * updates still refresh the time label but have no bar to move.
     */
    private SeekBar         seekBar;
    /**
     * Last swatch colour applied to the controls bar; it is only assigned when
     * onToolbarSwatchReady receives a value other than -1.
     */
    private int             toolbarSwatchColor;
    /**
     * -1 until onCreate fills it from AppNameResolver.getAppNameResId. The value is later handed
     * to AppNameResolver.resolve to build the fallback share text.
     */
    int                     accentColor = -1;
    /**
     * Last text written to the track title view. It is saved in the instance bundle, and the
     * receivers compare it with the no_track string to decide whether a stop or a now-playing
     * update blanks the title.
     */
    private String          statusText;
    /**
     * Set by cacheConnection. While cacheService is null, the context menu falls back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private boolean         cacheServiceBound;
    private AudioCacheService cacheService;
    protected RecyclerView  recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null exactly while registered: it is created and registered in onStart, then
     * unregistered and cleared in onStop.
     */
    private Radio264756.PlaylistManagerReceiver playlistReceiver;
    /**
     * Request to start track 0 once both the playlist and the service exist. refreshTrackList and
     * onServiceConnected act on it and clear it, so it fires at most once.
     */
    private boolean         autoPlayPending;
    /**
     * True when the track resources describe a list that the playlist manager must expand. It
     * governs loading in onCreate, saving in onStop and reloading in onRestart, and it survives
     * recreation through the instance bundle.
     */
    private boolean         playlistExpandable;
    /**
     * Set when a refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is known.
     */
    private boolean         refreshActionPending;
    /**
     * Whether the options menu keeps its refresh item; it is restored from the bundle or derived
     * from playlistExpandable in onCreate.
     */
    private boolean         needRefreshAction;
    /**
     * Refresh item of the current menu, or null while the menu is not built or the item was
     * removed.
     */
    private MenuItem        refreshMenuItem;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264756_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sThemeChecker.isReachable(this, "material");
    }

    private static String getEventName() {
        // Yields "radio_event": "Radio" lowercased is "radio", and "_event" is then appended.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays. A
     * template playlist with path, modes and owner class is built without tracks and handed over
     * through setCurrentPlaylist, while the resource ids travel as intent extras. The reply
     * reaches PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        String filePrefix = "Radio264756_";
        Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264756.PlaylistManager.action.EXPAND");
        intent.setClass(getApplicationContext(), Radio264756_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio264756/radio_playlist_1043743_889414_264756";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle mode is taken from the current list, else from the service, else SEQUENTIAL;
        // repeat always starts OFF here.
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        // This must happen before startService below, because the template travels through the
        // manager's static slot and not through the intent; the receiver later reads the result
        // back through getCurrentPlaylist.
        Radio264756_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264756_track_files);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264756_track_titles);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264756_track_descriptions);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264756_track_types);

        // The prefix gives "Radio264756_playlist.json", the same file name that loadPlaylist and
        // savePlaylist use. An expanded list saved here is therefore what a later load reads.
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", filePrefix + "playlist.json");
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh item as busy at once if the menu exists; otherwise it marks the
        // request pending until onCreateOptionsMenu.
        updateRefreshState();
    }
    
    /**
     * Pushes this.playlist into the list view, restores the saved scroll position and starts any
     * pending auto-play. The adapter is created on first use and afterwards only given the new
     * playlist, so the click and context-menu listeners passed at creation stay attached.
     */
    private void refreshTrackList() {
        final RecyclerView listView = recyclerView;
    
        if (listView == null) {
            return;
        }
    
        if (listView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264756);
            listView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
        
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
    
        // getPreferences is private to this activity. "listIndex" is the first fully visible row
        // that savePlaybackState stored, and 0 when nothing was stored yet.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    
        // Auto-play happens only when both the playlist and the bound service exist; otherwise the
        // request is left for onServiceConnected to replay.
        if (playlist != null && audioService != null) {
            // A track index from the launching intent wins over autoPlayPending. It starts only if
            // the service is stopped, or paused on another list; a list that is playing, or paused
            // on this list, keeps its state. Example: itemToPlay 2 with the service paused on this
            // same list plays nothing, yet itemToPlay is still reset to -1.
            if (itemToPlay >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(itemToPlay);
                }
            
                itemToPlay = -1;
            }
            else {
                // With no index and no pending request there is nothing to start, so the method
                // ends here.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
        
            // Cleared whichever branch ran, so a request fires at most once.
            autoPlayPending = false;
        }
    }

    /**
     * Makes the service play newPlaylist while keeping its place. If the service holds a list that
     * is not isSameAs newPlaylist, the method returns at once and the service keeps its own list.
     * Otherwise the service's current track index and playback state are copied onto newPlaylist
     * before setPlaylist, and playerType is set to 3, as every playlist handoff in this class
     * does.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.init();

                // Callers assign this.playlist = newPlaylist just before calling. This test
                // therefore checks whether the service already holds the newPlaylist instance
                // itself, and only then no index needs carrying over.
                if (audioServicePlaylist != newPlaylist) {
                    // A foreign list is left alone: the service keeps playing it and newPlaylist
                    // is not installed.
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // First choice is the same index, which assumes both lists keep one order.
                    // Example: the service list sits at 4 and its item 4 matches the service's
                    // current item, so 4 is carried over unchanged.
                    int audioServiceItemIndex = audioServicePlaylist.getCurrentIndex();

                    // If the index is -1 or points at a different item than the one playing, the
                    // playing item is looked up in newPlaylist, first as an item and then by its
                    // uri; when neither is found the index stays -1.
                    if (audioServiceItemIndex == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(audioServiceItemIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        audioServiceItemIndex = -1;

                        if (audioServiceItem != null) {
                            audioServiceItemIndex = newPlaylist.indexOf(audioServiceItem);

                            if (audioServiceItemIndex == -1) {
                                audioServiceItemIndex = newPlaylist.indexOf(audioServiceItem.uri);
                            }
                        }
                    }

                    // isValidIndex filters both -1 and an index past the end of newPlaylist.
                    // Example: index 4 in a three-track list leaves newPlaylist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(audioServiceItemIndex)) {
                        newPlaylist.setCurrentIndex(audioServiceItemIndex);
                    }
                }

                // Copying the state lets the list show the right row as playing or paused after
                // the swap.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles replies from the playlist manager service. LOADED and EXPANDED install the manager's
     * current playlist with this screen's modes, NOT_LOADED falls back to expanding from
     * resources, SAVED is acknowledged without action, and ERROR only ends the refresh animation
     * when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        
            if ("com.mivorio.dev889414.app1043743.Radio264756.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old this.playlist, before it is replaced below: the new list
                // goes to the service only if the service has no list or already plays this
                // screen's list.
                boolean needToPlay = false;
            
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                
                    if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
                        needToPlay = true;
                    }
                }
            
                // Both modes are read before playlist is reassigned, so shuffle comes from the
                // outgoing list. getRepeatMode returns OFF, so every list installed here starts
                // without repeat.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio264756_PlaylistManager.getCurrentPlaylist();
            
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    newPlaylist.repeatMode = repeatMode;
                    newPlaylist.shuffleMode = shuffleMode;
                    // Order matters: the sync carries the service's position into newPlaylist,
                    // refreshTrackList then shows it and may auto-play, and savePlaylist writes
                    // the list back through the manager.
                    syncServicePlaylist(newPlaylist);
                    refreshTrackList();
                    savePlaylist();

                    // needToPlay can only be true when audioService was non-null above.
                    if (needToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // A paused track of this list restarts the blinking time label after the
                    // reload.
                    if (audioService != null && isPlayingOwnPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev889414.app1043743.Radio264756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list came back, so the list is rebuilt from resources;
                // expandPlaylist also marks the refresh item as busy.
                expandPlaylist();
            }
            else if ("com.mivorio.dev889414.app1043743.Radio264756.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install as PLAYLIST_LOADED, except that no save is requested, because
                // expandPlaylist already asked the manager to save after expanding. The UI sync
                // and blink step are not repeated here.
                boolean needToPlay = false;
            
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                
                    if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
                        needToPlay = true;
                    }
                }
            
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio264756_PlaylistManager.getCurrentPlaylist();
            
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    newPlaylist.repeatMode = repeatMode;
                    newPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(newPlaylist);
                    refreshTrackList();

                    if (needToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
            
                // Ends the refresh animation whether or not a playlist came back.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev889414.app1043743.Radio264756.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev889414.app1043743.Radio264756.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum constant name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name that is not a constant.
                String status = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS");
            
                if (status != null) {
                    PlaylistStatus t = PlaylistStatus.valueOf(status);

                    switch (t) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                
                    // Only an expansion failure has a visible effect: the refresh item stops
                    // showing progress. Load and save failures are ignored.
                    case ERROR_EXPANDING:
                        hideRefreshAction();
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

    /**
     * Builds the controls and the list, restores saved dialog and refresh state, then chooses how
     * the playlist is obtained: a load request to the manager, a list built directly from
     * resources, or, when the manager is already busy, only the refresh state. Playback itself
     * waits for the service binding made in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264756_activity_title);
        ViewStub controls = findViewById(R.id.music_controls);

        if (controls != null) {
            // The radio controls layout is swapped into the stub; if inflation yields no view, the
            // stub is hidden instead.
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(-1);
            View view = controls.inflate();

            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Every button gets this activity as its click listener; onClick tells them apart by view
        // id.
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

        // R.id.recycler must exist in the content layout, since it is used below without a null
        // check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppNameResolver.getAppNameResId(this);
        }

        boolean showTrackInfo = false;
        boolean showingTrackInfoFromState = false;

        // Restores the track-info dialog data, the status text and the refresh flags written by
        // onSaveInstanceState. A saved pendingTrackItem means an info fetch was still running, so
        // showTrackInfo becomes true and the playlist load below is requested with a max age of 0
        // instead of a day.
        if (savedInstanceState != null) {
            showingTrackInfoFromState = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showingTrackInfoFromState;
            lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_8_BAD_HTML);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);

            if (pendingTrackItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            
            // Puts the last title back on screen before the service reports anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshActionPending = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // An "AutoPlayTrack" extra names a track to start once the list and the service are
            // ready; -1 means none.
            itemToPlay = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle the list is obtained here; while it is loading or expanding,
        // its broadcast will deliver the list instead.
        if (!Radio264756_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264756_track_types, R.array.Radio264756_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is DEFULT_PLAYLIST_EXPIRATION, 86,400,000 ms, or 0 while a
                // track-info dialog is showing or being prepared. The answer arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? DEFULT_PLAYLIST_EXPIRATION : 0);
            }
            else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays, so no manager round trip and no refresh item are needed.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio264756/radio_playlist_1043743_889414_264756";
                builder = builder.addTracks(this, R.array.Radio264756_track_files,
                        R.array.Radio264756_track_titles, R.array.Radio264756_track_descriptions,
                        R.array.Radio264756_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                builder.shuffleMode = shuffleMode;
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        }
        else {
            // After recreation the saved flags are kept; on a fresh start they are recomputed from
            // the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264756_track_types, R.array.Radio264756_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still in progress keeps the refresh item animating; the request is
            // applied once the menu exists.
            if (Radio264756_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // displayRotation stays -1 if no default display is returned.
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int cbColor) {
        // -1 means no swatch: the controls keep their background, but the second colour is still
        // applied to the buttons and labels below.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(cbColor);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A named preference file, unlike the per-activity getPreferences used for the scroll
     * position; any screen opening the same name shares the PLAYLIST_MODE and REPEAT_MODE values
     * stored here.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev889414.app1043743.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode from this screen's playlist, else from the service, else SEQUENTIAL.
     * The local starts as null, so the fallback chain below runs on every call.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Stores the scroll row and the playlist state in this activity's preferences. It is called
     * from onPause and before a refresh, and refreshTrackList reads the row back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (-1) appears when no row is completely visible, as with an empty list;
            // it is saved as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares with isSameAs rather than identity, so an equal list loaded separately still counts
     * as this screen's own.
     */
    private boolean isPlayingOwnPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control taps by view id. Transport buttons become intents carrying the service's own
     * action names; prev and next drive the service only when it plays this list, and otherwise
     * move this list's cursor locally.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this screen's list to the service, so it replaces whatever
                    // the service was playing. The index sent is the list's current index, or 0
                    // without a list.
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

                return;
            }

            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return;
            }

            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return;
            }

            if (id == R.id.prev) {
                // The service plays another list or none: the local cursor steps and the rows
                // redraw so the highlight moves, without starting playback.
                if (isPlayingOwnPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }

            if (id == R.id.next) {
                if (isPlayingOwnPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AddMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }

            if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                return;
            }

            // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, starting from this
            // list's mode, and announces the new mode.
            if (id == R.id.indicator_repeat) {
                // Without a playlist the cycle starts from OFF, so the first tap sends ONE_TRACK
                // only to the service and the preferences.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }

                return;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, stores it in the
     * player preferences, and shows the announcement if one is given. Menu calls pass null and
     * stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String announcementText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // This local hides the field: from here on, playlist means the service's list, which may
        // be the same object as this screen's.
        Playlist playlist = null;

        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (announcementText != null && announcementText.length() > 0) {
            showMessage(announcementText);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat mode, except that the service is updated through
     * setRepeatMode rather than through its playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcementText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (announcementText != null && announcementText.length() > 0) {
            showMessage(announcementText);
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls. Every action is ignored unless the
     * service plays this screen's list, so playback started from another screen does not change
     * this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingOwnPlaylist()) {
                return;
            }

            if ("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.STATE");
                intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact constant name; a missing extra or an unknown name
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                // Playing and Preparing stop the blinker and force the time label visible, since a
                // blink may have left it hidden.
                case Playing:
                    syncPlaybackUi();
                    updateControlButtons(true);

                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    break;

                // Pausing swaps pause for play and starts the blinking time label.
                case Paused:
                    updateControlButtons(false);

                    if (blinker != null) {
                        blinker.start();
                    }

                    break;

                // A new track is starting: its title is shown and progress is reset to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updateControlButtons(true);

                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    break;

                // The seek bar is looked up again here if onStop cleared it.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    updateControlButtons(false);

                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    // After a stop the title is blanked, unless it already shows the no_track
                    // text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;

                default:
                    break;
                }

                // Rows redraw after every state change so the playing row's look follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The seek position goes both to the bar and, through TimeFormatter, to the time
            // label; without a bar only the label changes.
            if ("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setTimeText(timeString);
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(seekPosition);
                    setTimeText(timeString);
                }

                return;
            }

            if ("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no_track string. Non-empty text is replaced by
                // an empty title when the service is stopped and the title is not already
                // no_track, so a stopped player shows no old title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // Errors are shown in the title line; a null message leaves the title as it is.
            if ("com.mivorio.dev889414.app1043743.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves everything onCreate restores: the track-info dialog contents and scroll, the item
     * whose info is being fetched, the title text and the refresh flags. The scroll is read from
     * the live dialog only while it shows; otherwise no scroll is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a fetch still in progress leaves a pending item, and onCreate treats its presence
        // as a running info request.
        if (pendingTrackItem != null) {
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(BUNDLE_KEY_LAST_8_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, refreshActionPending);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds to AudioService and registers the three local receivers. Each step is guarded, so a
     * repeated onStart without an onStop between them neither binds nor registers twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // playerType is refreshed from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerMode(this);

        // bindingRequested marks a bind in flight, so no second bind is made before
        // onServiceConnected sets serviceBound; onStop unbinds in either state.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;

            Intent intent =
                    new Intent("com.mivorio.dev889414.app1043743.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service when it is not running; the START action and
            // PLAYER_TYPE 3 travel with the bind intent.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts for AudioServiceReceiver, with the default category added to the
        // filter.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio264756.AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Ringtone results from SetRingtoneService for SetRingtoneReceiver.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio264756.SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // The five playlist manager replies handled by PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev889414.app1043743.Radio264756.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.Radio264756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.Radio264756.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.Radio264756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev889414.app1043743.Radio264756.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio264756.PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls from a service already known from an earlier binding; while
        // audioService is null it does nothing.
        syncPlaybackUi();
    }

    /**
     * Saves the scroll and track position each time the screen leaves the foreground, and clears
     * retainingInstance, which onRetainCustomNonConfigurationInstance sets again when the instance
     * is retained across a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart: saves an expandable list, cancels cache syncing, unbinds, unregisters the
     * receivers and drops cached views so they are found again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // No save is started while the manager is already saving or expanding, so two jobs on
            // the same file do not overlap.
            boolean isManaging = Radio264756_PlaylistManager.isSavingOrExpanding(this);

            if (!isManaging) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // Cancelled with interruption; the task's loops check isCancelled, and onPostExecute
            // skips the redraw once cancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but had not connected yet. audioService
        // itself stays set until onDestroy.
        if (serviceBound || bindingRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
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

        // Clearing trackTitleView makes the next syncPlaybackUi reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh item and drops any pending refresh request.
        hideRefreshAction();
    }

    /**
     * Continues the sound-setting chain after the system write-settings screen. With permission
     * now granted and a sound still pending, the next step is the storage permission; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingItemId);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        }

        // The superclass still sees every result, after the settings handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * One Toast is reused, so a new message replaces the old text instead of queueing behind it.
     * Null or empty messages are ignored.
     */
    private void showMessage(String message) {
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
     * Also records the text in statusText, which is saved with the instance state and compared
     * with no_track by the receivers.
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

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Shows pause only when playback runs and the service plays this list; in every other case
     * play is shown. Example: the service playing another screen's list gives isPlaying true but
     * isPlayingOwnPlaylist false, so play stays visible.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingOwnPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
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
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancels a running track-info task and drops the item and service references before the
     * activity is destroyed.
     */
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

    /**
     * Sets the sound for a list item once external storage writing is permitted. The ringtone type
     * doubles as the permission request code, so onRequestPermissionsResult can tell which sound
     * was meant, while the item index waits in pendingItemId. When permission is already granted,
     * the sound is set at once and the pending pair is cleared.
     */
    private void requestStoragePermission(int ringtoneType, int itemId) {
        pendingRingtoneType = ringtoneType;
        pendingItemId = itemId;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // If the user declined before, a confirmation explains the request first; choosing
            // cancel or backing out clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses pendingRingtoneType, which still holds the type stored
                                    // when the dialog opened.
                                    ActivityCompat.requestPermissions(Radio264756.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRingtoneType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingItemId = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        }
        else {
            // Each CHOOSE_ code maps to its RingtoneManager type; any other value sets nothing but
            // still clears the pending pair.
            switch (ringtoneType) {
            case CHOOSE_RINGTONE:
                setSystemSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case CHOOSE_NOTIFICATION:
                setSystemSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CHOOSE_ALARM:
                setSystemSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRingtoneType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the CHOOSE_ types sent by requestStoragePermission; other codes go
     * to the superclass. An empty grantResults, as with a cancelled request, counts as denied. The
     * pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case CHOOSE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSystemSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }

            break;

        case CHOOSE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSystemSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

        case CHOOSE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSystemSound(pendingItemId, RingtoneManager.TYPE_ALARM);
            }

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRingtoneType = -1;
        pendingItemId = -1;
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Asks the manager to load the saved list from "Radio264756_playlist.json", passing
     * expirationInterval as the MAX_AGE_MILLISECS extra. Replies arrive as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long expirationInterval) {
        Intent intent =
                new Intent("com.mivorio.dev889414.app1043743.Radio264756.PlaylistManager.action.LOAD", null, this,
                        Radio264756_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264756_playlist.json");
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInterval);
        startService(intent);
    }

    /**
     * Makes position the current track and asks the service to play it. The index is set on the
     * list first, so the list cursor moves even when no row exists for it and nothing is sent to
     * the service.
     */
    private void playTrackAt(int position) {
        Playlist playlist = this.playlist;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The row comes from the adapter, which must be a PlaylistAdapter; a position it cannot
        // resolve stops here without contacting the service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 3;
                // Auto-play is turned off so that only the explicit play intent starts playback.
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", position);
                startService(intent);
                // Forces the next syncPlaybackUi to set the title from the service, since it does
                // so only while this view is null.
                trackTitleView = null;
    
                // Before a binding exists, the play intent doubles as the bind intent and
                // onServiceConnected syncs the UI; once bound, the UI is synced here.
                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Copies the service's title, position and play state onto the controls, but only while the
     * service plays this screen's list. A position of -1 shows 0:00.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingOwnPlaylist()) {
            boolean trackLoaded = audioService.hasTrack();

            if (trackLoaded) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    String positionString = TimeFormatter.format(position);
                    setTimeText(positionString);
                }
                else {
                    setTimeText("0:00");
                }

                // While playing, progressUpdater first runs one second later and then keeps
                // rescheduling itself; timeCurrentView was just looked up by setTimeText.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updateControlButtons(isPlaying);
        }
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the radio menu: the share item is pinned to the toolbar with an icon or removed, and
     * the refresh item is kept only while needRefreshAction holds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
    
        // refreshMenuItem is cached for updateRefreshState and hideRefreshAction, and a refresh
        // requested before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
        
            if (refreshActionPending) {
                updateRefreshState();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
    
        // Delegates to the superclass's three-argument variant with the menu already inflated.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the radio menu; ids not handled here go to the superclass. The repeat items need a
     * playlist. The shuffle items apply the mode silently but leave isHandled false, so the
     * superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isHandled = true;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                isHandled = true;
            }

            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                isHandled = true;
            }

            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                isHandled = true;
            }

            break;

        case R.id.shuffle_mode_on:
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(mode, null);
            break;

        case R.id.shuffle_mode_off:
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(mode, null);
            break;

        case R.id.share:
            // Share text, in order of preference: the service's now-playing title plus a remote
            // item's uri; this list's current item through buildListeningText; the app name.
            // Example: title T with a remote item gives the listening_to text for T, a space, then
            // the uri. The service branch wins whenever the service has a track, even one from
            // another list.
            String shareText = "";

            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem trackItem = audioService.getCurrentItem();

                if (trackItem != null && trackItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += trackItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                shareText = buildListeningText(currentItem);
            }
            
            if (shareText.length() == 0) {
                // Fallback when nothing above produced text: the app name resolved from
                // accentColor.
                shareText = getString(R.string.listening_to, AppNameResolver.resolve(this, accentColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            isHandled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

            isHandled = true;
            break;

        // Saves the scroll position, then rebuilds the list from resources through the manager.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            isHandled = true;
            break;
        }

        return isHandled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Re-fetches an expandable list on return from the background: an EXPANDED status triggers a
     * new expansion and a SAVED status a load with a one-day max age; other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio264756_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFULT_PLAYLIST_EXPIRATION);
            }
        }
    }
    
    /**
     * Fills the track-info dialog from the trackInfo fields, or starts fetching the info while the
     * progress dialog shows. Each info section has a heading, a divider line and a text view, and
     * all three are hidden when the section's field is null or empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
            
                if (titleTextView != null) {
                    // An empty title falls back to the track_has_no_title text.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
            
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
            
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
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
                else {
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
                }
            
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
            
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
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
                else {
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
                }
            
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
            
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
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
                else {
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
                }
            
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
            
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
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
                else {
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
                }
            
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
            
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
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
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    
                        // Posted so the saved scroll is applied after the new text has been laid
                        // out.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch depends on the source: live streams go through MediaRequest, assets
            // through AssetInfoTask on a file descriptor, and other items through RemoteInfoTask.
            // Every callback ends in showTrackInfoDialog, with StreamInfo.empty() on error.
            final AudioItem trackItem = pendingTrackItem;
        
            if (trackItem != null) {
                if (trackItem.source.isLive()) {
                    // A live uri equal to lastBadHtml is not fetched again; the dialog opens at
                    // once with empty stream info.
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        String trackUri = trackItem.uri;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfoDialog(trackItem, info);
                            }

                            @Override
                            public void onError(String description, int code) {
                                showTrackInfoDialog(trackItem, StreamInfo.empty());
                            }
                        };

                        MediaRequest task = new MediaRequest(callback);

                        // pendingTask is kept so that cancelling the progress dialog or destroying
                        // the activity can cancel it.
                        pendingTask = task;
                        task.execute(new String[]{trackUri});
                    }
                    else {
                        showTrackInfoDialog(trackItem, StreamInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = trackItem;

                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                            showTrackInfoDialog(trackItem, info);
                        }

                        @Override
                        public void onError(String description, int code) {
                            showTrackInfoDialog(trackItem, StreamInfo.empty());
                        }
                    };

                    if (trackItem.isAsset()) {
                        AssetInfoTask getTrackInfoTask = new AssetInfoTask(callback);
                        pendingTask = getTrackInfoTask;

                        try {
                            String trackUri = trackItem.uri;
                            // A playlist folder is prefixed to the asset path. Example: folder
                            // "radio" and uri "a.mp3" open the asset "radio/a.mp3".
                            String audioFolder = playlist.folder;

                            if (audioFolder != null && !"".equals(audioFolder)) {
                                trackUri = audioFolder + "/" + trackUri;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(trackUri);
                            getTrackInfoTask.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e) {
                            // A missing asset clears the pending fetch and opens the dialog with
                            // empty info, posted so it runs after this prepare call.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        StreamInfo info = StreamInfo.empty();
                                        showTrackInfoDialog(trackItem, info);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask getTrackInfoTask = new RemoteInfoTask(callback);
                        pendingTask = getTrackInfoTask;
                        getTrackInfoTask.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else {
                // Nothing to fetch: the progress dialog is removed on the next pass of the main
                // loop and the info flag is cleared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showingTrackInfo = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Formats "title (album, artist, label)", appends the uri for remote items, and wraps the
     * result in the listening_to text. Missing parts are skipped together with their commas, and
     * the brackets are left out when all three are empty. Example: title T, no album, artist A and
     * label L give "T (A, L)". Without a title only the uri is used.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String label = item.shoutcast;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasLabel = label != null && label.length() > 0;
                text = title;

                if (hasAlbum || hasArtist || hasLabel) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasLabel) {
                            text += ", " + label;
                        }
                    }
                    else {
                        if (hasArtist) {
                            text += artist;

                            if (hasLabel) {
                                text += ", " + label;
                            }
                        }
                        else if (hasLabel) {
                            text += label;
                        }
                    }

                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Tints the play, pause and stop buttons and the title and time labels with the toolbar
     * colour. -1 means take the text colour of the R.attr.toolbar_theme theme, and if that
     * attribute resolves to 0 the previous toolbarColor is kept. themedToolbarColor receives the
     * theme's accent colour derived from it.
     */
    private void applyToolbarColor(int newToolbarColor) {
        int currentToolbarColor = newToolbarColor;

        if (currentToolbarColor == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                currentToolbarColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarColor = currentToolbarColor;
            }
        }
        else {
            toolbarColor = currentToolbarColor;
        }

        themedToolbarColor = toolbarColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            themedToolbarColor =
                    ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);
        }
            
        ImageView playImageView = findViewById(R.id.play);

        if (playImageView != null) {
            playImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = findViewById(R.id.pause);

        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = findViewById(R.id.track_title);

        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(toolbarColor);
        }

        TextView timeCurrentTextView = findViewById(R.id.time_current);

        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(toolbarColor);
        }

        ImageView stopImageView = findViewById(R.id.stop);

        if (stopImageView != null) {
            stopImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each entry's item id is the row index and its group id the action, which is how
     * onContextItemSelected recovers both. Ringtone, notification and alarm entries appear only
     * when their flags are set, and ringtone also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        Playlist playlist = this.playlist;

        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasCellularRadio()) {
                    menu.add(MENU_GROUP_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context actions by group id, using the item id as the row index; an id of -1 goes
     * to the superclass. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        
        switch (item.getGroupId()) {
        // Stores the item and opens the progress dialog; onPrepareDialog then starts the info
        // fetch.
        case MENU_GROUP_INFO:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemIndex);

                if (trackItem != null) {
                    trackItem.source.isLive();
                    pendingTrackItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            break;

        // The sound-setting chain: write-settings permission first if it is missing, then storage
        // permission, then setSystemSound.
        case MENU_GROUP_RINGTONE:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(CHOOSE_RINGTONE, itemIndex);
                }
                else {
                    requestSettingsPermission(CHOOSE_RINGTONE, itemIndex);
                }
            }

            break;

        case MENU_GROUP_NOTIFICATION:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(CHOOSE_NOTIFICATION, itemIndex);
                }
                else {
                    requestSettingsPermission(CHOOSE_NOTIFICATION, itemIndex);
                }
            }

            break;

        case MENU_GROUP_ALARM:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(CHOOSE_ALARM, itemIndex);
                }
                else {
                    requestSettingsPermission(CHOOSE_ALARM, itemIndex);
                }
            }

            break;

        case MENU_GROUP_SHARE:
            if (shareMenuEnabled) {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);

                    if (trackItem != null) {
                        String shareText = buildListeningText(trackItem);
                        
                        // Falls back to the app-name text when buildListeningText returned an
                        // empty string.
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                    AppNameResolver.resolve(this, accentColor));
                        }
    
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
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

        case MENU_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemIndex);

                if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                    // Each PendingIntent gets its own request code from IdGenerator, because
                    // PendingIntents that differ only in their extras would otherwise resolve to
                    // the same one.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = trackItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev889414.app1043743.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);

                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }

                    playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio264756_PlaylistManager.getPrefix());

                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TITLE", title);
                    }

                    // A load PendingIntent for the saved list travels inside the play intent, next
                    // to the manager prefix and the playlist id.
                    Intent loadIntent = Radio264756_PlaylistManager.createLoadIntent(this,
                            "Radio264756_playlist.json");
                    playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (autoplayIntent != null) {
                        // With the cache service bound, the download starts through it directly;
                        // otherwise an AUTOPLAY DOWNLOAD intent starts AudioCacheService.
                        if (cacheService != null) {
                            cacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
                        }
                        else {
                            Intent cacheServiceIntent =
                                    new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", trackItem.uri);
                            cacheServiceIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", true);
                            cacheServiceIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(cacheServiceIntent);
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

        case MENU_GROUP_DOWNLOAD:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemIndex);
        
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                    if (cacheService != null) {
                        cacheService.download(trackItem.uri);
                    }
                    else {
                        Intent cacheServiceIntent =
                                new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", trackItem.uri);
                        cacheServiceIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", false);
                        startService(cacheServiceIntent);
                    }
                }
            }
        
            break;

        case MENU_GROUP_PLAY:
        case MENU_GROUP_STREAM:
            playTrackAt(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case MENU_GROUP_CANCEL_DOWNLOAD:
            if (playlist != null && cacheService != null) {
                AudioItem currentItem = playlist.getItem(itemIndex);

                if (currentItem != null) {
                    cacheService.cancelDownload(currentItem.uri);
                }
            }

            break;

        case MENU_GROUP_DELETE:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemIndex);
        
                if (trackItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCache(trackItem.uri);
                    }
                    else {
                        Intent cacheServiceIntent =
                                new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", trackItem.uri);
                        startService(cacheServiceIntent);
                    }
                }
            }
        
            break;

        // For the service's current track of this list the player position is reset as well; for
        // any other row only the cached progress is zeroed, which needs the cache service.
        case MENU_GROUP_RESET_PROGRESS:
            boolean playerResetDone = false;
        
            if (audioService != null && playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
    
                if (playlist.isSameAs(audioPlaylist) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    
                    if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                    }

                    playerResetDone = true;
                }
                else if (cacheService != null) {
                    cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                    playerResetDone = true;
                }
        
                if (playerResetDone) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
        
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        
            break;

        // Pause and stop act only when the row is the current track of the list the service plays.
        case MENU_GROUP_PAUSE:
            if (audioService != null && playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                if (playlist.isSameAs(audioPlaylist) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }

            break;

        case MENU_GROUP_STOP:
            if (audioService != null && playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                if (playlist.isSameAs(audioPlaylist) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }

            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Hands a list item to SetRingtoneService as a ringtone, notification or alarm sound. It
     * refuses with a toast when external storage is not mounted, the item is a live stream, a
     * ringtone is requested on a device without a phone radio, or the index or the list is
     * missing.
     */
    private void setSystemSound(int itemIndex, int type) {
        String storageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }

            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasCellularRadio() &&
                        (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called from the info task callbacks. The pending task and item are cleared at once, and the
     * dialog work is posted to the main-thread handler. streamInfo.getTitle() must not
     * return null. Artist, album and year are always blanked, so those sections stay hidden.
     */
    private void showTrackInfoDialog(final AudioItem trackItem, final StreamInfo streamInfo) {
        // Cleared here at once, so a later cancel of the progress dialog does not act on a
        // finished task.
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Compared by reference with StreamInfo.empty(), which the error paths pass.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        String description = streamInfo.getTitle();
                        // Example: track title "Jazz" and stream title "Set 3" give "Jazz", two
                        // line separators, then "Set 3"; an empty stream title leaves only the
                        // track title.
                        trackInfoTitle = description.length() > 0 ?
                                (trackItem.title + newline + newline + description) : trackItem.title;
                        // A non-zero status counts as online; listener counts, peak, maximum and
                        // bitrate follow, one per line.
                        trackInfoShoutcast = getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += newline +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners,
                                        streamInfo.uniqueListeners);
                        trackInfoShoutcast += newline +
                                getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners);
                        trackInfoShoutcast += newline +
                                getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners);
                        trackInfoShoutcast += newline +
                                getString(R.string.metadata_bitrate,
                                        streamInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // A fresh dialog opens at the top; onPrepareDialog scrolls to this value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }
    
    /**
     * Creates the two managed dialogs once per id; their contents are filled later by
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
    
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // OK and cancel both clear showingTrackInfo, so a dismissed dialog is not
                        // restored after recreation.
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
    
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops a running fetch and removes the dialog, so the next request builds
            // it anew; with no task running, only the cancel itself happens.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            
            dialog = progressDialog;
            break;
    
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
    }

    /**
     * Reconciles this list's cache entries with the files on disk and with playback, in the
     * background, then redraws the rows if any entry changed. With a bound audio service it also
     * starts queued downloads and marks the playing, streaming or paused track; without one only
     * the file checks run.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264756 activity;

        CacheSyncTask(Radio264756 activity) {
            super();
            this.activity = activity;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Cache and download permissions are read once per run.
                boolean cacheEnabled = NetworkUtils.isCacheAllowed();
                boolean downloadEnabled = NetworkUtils.isDownloadAllowed();
                AudioItem currentItem;
                boolean samePlaylist = false;

                // currentItem is the service's item only when the service plays this list; for
                // another list it is AudioItem.empty(), and null without a service.
                if (activity.audioService != null) {
                    samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    currentItem = samePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                }
                else {
                    currentItem = null;
                }

                if (activity.audioService != null) {
                    changed = false;
                    int itemCount = activity.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int listIndex = 0; listIndex < itemCount; listIndex++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem trackItem = activity.playlist.getItem(listIndex);

                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            boolean currentTrack = trackItem.isSameAs(currentItem);
                            boolean cacheEntryUpdated = false;

                            if (activity.cacheService.hasCacheEntry(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                CacheItem.CacheState state;

                                // Pinned entries whose file is gone, or that cannot be checked
                                // because caching is off, are unpinned. Example: cacheEnabled
                                // false leaves cachedFileExists false, so the entry is unpinned.
                                if (cacheItem.pinned) {
                                    boolean cachedFileExists = false;

                                    if (cacheEnabled && activity.cacheService != null) {
                                        String path = cacheItem.fileName;

                                        if (path != null && path.length() > 0) {
                                            File file = new File(activity.cacheService.getCachePath(path));

                                            if (file.exists()) {
                                                cachedFileExists = true;
                                            }
                                        }
                                    }

                                    if (!cachedFileExists) {
                                        activity.cacheService.setPinned(trackUri, false);
                                        cacheEntryUpdated = true;
                                    }
                                }
                                else {
                                    state = cacheItem.state;

                                    // An unpinned DOWNLOADED entry is pinned when its file exists,
                                    // and reset to NONE otherwise.
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = false;

                                        if (cacheEnabled && activity.cacheService != null) {
                                            String path = cacheItem.fileName;

                                            if (path != null && path.length() > 0) {
                                                File file = new File(activity.cacheService.getCachePath(path));

                                                if (file.exists()) {
                                                    cachedFileExists = true;
                                                }
                                            }
                                        }

                                        if (cachedFileExists) {
                                            activity.cacheService.setPinned(trackUri, true);
                                        }
                                        else {
                                            activity.cacheService.updateStatus(trackUri, CacheItem.CacheState.NONE);
                                        }

                                        cacheEntryUpdated = true;
                                    }
                                }

                                state = cacheItem.state;

                                // QUEUED entries download once downloads are allowed, except live
                                // or non-downloadable items. PLAYING or STREAMING entries that are
                                // not the service's current track are marked STOPPED.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.source.isLive()) {
                                        activity.cacheService.download(trackItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !currentTrack))
                                {
                                    activity.cacheService.updateStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    cacheEntryUpdated = true;
                                }
                            }

                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (samePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.updateStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.updateStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }

                                    cacheEntryUpdated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.updateStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    cacheEntryUpdated = true;
                                }
                            }

                            if (cacheEntryUpdated) {
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Same file checks without a service, but no playback states and no downloads.
                    changed = false;
                    int itemCount = activity.playlist.size();

                    for (int listIndex = 0; listIndex < itemCount; listIndex++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem trackItem = activity.playlist.getItem(listIndex);

                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            boolean cacheEntryUpdated = false;

                            if (activity.cacheService.hasCacheEntry(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                CacheItem.CacheState state;

                                if (cacheItem.pinned) {
                                    boolean cachedFileExists = false;

                                    if (cacheEnabled && activity.cacheService != null) {
                                        String path = cacheItem.fileName;

                                        if (path != null && path.length() > 0) {
                                            File file = new File(activity.cacheService.getCachePath(path));

                                            if (file.exists()) {
                                                cachedFileExists = true;
                                            }
                                        }
                                    }

                                    if (!cachedFileExists) {
                                        activity.cacheService.setPinned(trackUri, false);
                                        cacheEntryUpdated = true;
                                    }
                                }
                                else {
                                    state = cacheItem.state;

                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = false;

                                        if (cacheEnabled && activity.cacheService != null) {
                                            String path = cacheItem.fileName;

                                            if (path != null && path.length() > 0) {
                                                File file = new File(activity.cacheService.getCachePath(path));

                                                if (file.exists()) {
                                                    cachedFileExists = true;
                                                }
                                            }
                                        }

                                        if (cachedFileExists) {
                                            activity.cacheService.setPinned(trackUri, true);
                                        }
                                        else {
                                            activity.cacheService.updateStatus(trackUri, CacheItem.CacheState.NONE);
                                        }

                                        cacheEntryUpdated = true;
                                    }
                                }

                                if (cacheEntryUpdated) {
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled task skips the redraw even if entries changed.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Saves this.playlist to the shared JSON file through the manager. The list travels through
     * setCurrentPlaylist, not through the intent, so it is set before startService.
     */
    private void savePlaylist() {
        Intent serviceIntent =
                new Intent("com.mivorio.dev889414.app1043743.Radio264756.PlaylistManager.action.SAVE", null, this,
                        Radio264756_PlaylistManager.class);

        serviceIntent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264756_playlist.json");
        Radio264756_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Expands the refresh item's action view. Before the menu exists, the request is kept in
     * refreshActionPending for onCreateOptionsMenu.
     */
    private void updateRefreshState() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActionPending = false;
        }
        else {
            refreshActionPending = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and drops any pending request in either case.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    
        refreshActionPending = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    
            if ("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Each tick flips the time label between visible and invisible. The receivers start it on
     * Paused and stop it on other states, forcing the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasCellularRadio() {
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API level M onward the write-settings grant is checked at runtime; below that it is
     * taken as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Opens the system write-settings screen for this app after a confirmation. The result returns
     * to onActivityResult under REQUEST_SYSTEM_SETTINGS, which continues with the storage step.
     */
    private void requestSettingsPermission(final int ringtoneType, int itemId) {
        pendingRingtoneType = ringtoneType;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                    new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev889414.app1043743"));
                            startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * The same click listener serves OK and Cancel, so each listener switches on which.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Every call in this class passes one of the three RingtoneManager types; any other value
     * throws.
     */
    private String getSoundTypeName(int type) {
        int id;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Connects the service to this screen: it stores the service, refreshes the controls, then
     * reconciles the playlists. An empty service list receives this one, and an equal one is
     * adopted, so this screen and the service share one instance. Finally any pending auto-play
     * request starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // The service is taken from the binder's serviceRef.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();

            if (audioService != null) {
                if (isPlayingOwnPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();

                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            Playlist playlist = Radio264756.this.playlist;
            
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(serviceList)) {
                    // Adopting the service's instance keeps its current index and state, and the
                    // adapter is switched to it so the rows follow.
                    playlist = serviceList;
                    Radio264756.this.playlist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            
                // Start requests are replayed here because refreshTrackList could not play before
                // the service existed.
                if (itemToPlay >= 0) {
                    playTrackAt(itemToPlay);
                    itemToPlay = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Polls the service position every second while it plays, updating the seek bar when present
     * and the time label in both cases, and stops rescheduling as soon as playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    private boolean alarmMenuEnabled = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    private TextView timeCurrentView;
    /**
     * Instance bundle keys written by onSaveInstanceState and read in onCreate; changing one loses
     * that value when state saved under the old key is restored.
     */
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_LAST_8_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids; onContextItemSelected switches on them, while the item id carries
     * the row index.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Sound types, also used as runtime permission request codes, so they must differ from any
     * other permission request code this activity uses.
     */
    private static final int CHOOSE_RINGTONE = 1;
    private static final int CHOOSE_NOTIFICATION = 2;
    private static final int CHOOSE_ALARM = 3;
    /**
     * Activity result code for the write-settings screen.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DEFULT_PLAYLIST_EXPIRATION = 24 * 60 * 60 * 1000;
    /**
     * Created with the constructing thread's looper, so posted work runs on the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means no auto-play track; set from the launching intent and reset once used.
     */
    private int itemToPlay = -1;
    /**
     * Default until onStart reads PodcastPreferences.
     */
    private PlayerMode  playerType = PlayerMode.STREAM;
    private boolean     retainingInstance;
    private Playlist playlist;
    /**
     * Item whose info is being fetched; set from the menu choice and cleared by the result dialog
     * or a cancel.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, kept so it can be cancelled.
     */
    TrackInfoTask pendingTask;
    private Toast toast = null;
    /**
     * Compared with a live track's uri by isNewHtml; restored from the instance bundle.
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;
    /**
     * -1 means no sound request is pending; the values are kept across the permission dialogs and
     * the settings screen.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemId = -1;
    private int toolbarColor = -536870913;
    private int themedToolbarColor = -536870913;
    private AudioServiceReceiver audioReceiver;
    private Radio264756.SetRingtoneReceiver ringtoneReceiver;
    private Radio264756.CacheSyncTask cacheSyncTask;
    private AudioCacheController activeInfoTask;
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;
    /**
     * On connect it stores the cache service, selects "audio_cache.dat" and calls
     * mergeAndDeleteCache with this screen's own cache file name; on disconnect it clears the
     * bound flag and activeInfoTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio264756_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            activeInfoTask = null;
        }
    };
    private TextView trackTitleView;

}
