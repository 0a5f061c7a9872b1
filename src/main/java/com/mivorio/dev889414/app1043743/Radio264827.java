/*
 * Runs one radio station screen: a RecyclerView of the station's tracks, a play/pause/stop bar and
 * a track info dialog, all driven by a bound AudioService that does the playback. The station's
 * Playlist is either loaded from a saved JSON file or built from resource arrays through
 * Radio264827_PlaylistManager. Results come back as local broadcasts that replace the playlist
 * field, refresh the adapter and hand the list to the service. The playlist and audioService
 * fields are the state that the receivers, click handlers and menus all read, and isPlaylistActive
 * gates every UI update that should follow the service only while it plays this station's list.
 * onStart binds the service and registers the receivers, and onStop saves the list, unbinds and
 * unregisters them, so the two must stay paired.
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
 * Acts as its own click listener for the control bar buttons and as the adapter's row click and
 * row context menu listener, so every user action funnels into onClick, onItemClick,
 * onCreateItemContextMenu or onContextItemSelected below.
 */
public class Radio264827 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{

    /**************************************/
    /*     constants and variables        */
    /**************************************/

    private static final int PENDING_REQUEST_RINGTONE = 1;
    /**
     * These request codes serve both as the runtime permission request codes and as the value kept
     * in pendingRequest while a permission flow is open. handleRingtonePermission and
     * onRequestPermissionsResult map them to ringtone types: ringtone 1 to type 1, notification 2
     * to type 2, alarm 3 to type 4.
     */
    private static final int PENDING_REQUEST_NOTIFICATION = 2;
    private static final int PENDING_REQUEST_ALARM = 3;

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog once and
     * onPrepareDialog fills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue a pending ringtone request.
     */
    private static final int ACTION_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityState activityState = new MivorioActivity.ActivityState();
    /**
     * Stays -1 until onCreate resolves the app name resource; the share actions pass it to
     * AppNameResolver to build the fallback share text.
     */
    int appNameId = -1;

    private Playlist playlist;                              // the list of tracks for this radio
    boolean showingTrackInfo;                               // true if the track info dialog is being displayed
    String trackInfoTitle;                                  // track title as displayed in track info dialog on screen
    String trackInfoAlbum;                                  // track album as displayed in track info dialog on screen
    String trackInfoArtist;                                 // track artist name as displayed in track info dialog on screen
    String trackInfoYear;                                   // track year as displayed in track info dialog
    String trackInfoShoutcast;                              // track shoutcast info as displayed in track info dialog
    String trackInfoDescription;
    int trackInfoScrollY;                                   // scrollview y offset
    /**
     * Compared with a live item's uri in isNewHtml; when they match, onPrepareDialog skips the
     * stream request and shows the dialog with empty stream info. It survives recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Saved in onSaveInstanceState, and a non-null value on restore counts as a track info request
     * in progress, so onCreate passes a max age of 0 to loadPlaylist instead of one day.
     */
    AudioItem gettingTrackInfo;                             // audio item for which we're getting track info
    /**
     * Holds the running info task so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo sets it back to null once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    private String statusText;                              // current status text
    private MenuItem refreshItem;                           // 'refresh' menu item (for progress animation)
    private View trackInfoView;                             // view object inflated from R.layout.audio_track_info
    private boolean cacheBound;                             // cache service is bound (connected)
    private boolean retainingInstance;                      // true while the instance is retained for a configuration change
    /**
     * Read by onCreateOptionsMenu: when false the refresh item is removed from the menu; set
     * whenever the playlist is built from expandable resources.
     */
    private boolean needRefreshAction;                      // playlist is expandable
    /**
     * Lets startRefreshAnimation be called before the menu exists; onCreateOptionsMenu starts the
     * animation once refreshItem is available, and stopRefreshAnimation clears it.
     */
    private boolean progressWhenReady;                      // start refresh animation when refresh menu item is instantiated
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Decides whether onStop saves the list and whether onRestart reloads or re-expands it; kept
     * across recreation in the saved state bundle.
     */
    private boolean playlistIsExpandable;

    private LocalBroadcastManager broadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;
    private Toast toast = null;
    /**
     * Replaced by applyTheme with the toolbar theme's text color or the swatch color, then used to
     * tint the control bar icons and texts.
     */
    private int iconColor = 0XDFFFFFFF;                       // text color for toolbar, etc.
    private int accentColor = 0XDFFFFFFF;
    private int toolbarColor;

    private boolean allowRingtone = false;                  // set ringtone context menu item is shown ("Set as Ringtone")
    private boolean allowNotification = false;              // set notification context menu item is shown ("Set as Notification")
    private boolean allowAlarm = false;                     // set alarm context menu item is shown ("Set as Alarm")
    private boolean allowShare = true;                      // share context menu item is shown ("Share ...")
    private boolean showShareAction = true;                 // share action button is shown
    /**
     * onCreate sets this to false; updateAdapter and onServiceConnected start track 0 only while
     * it is true, then clear it.
     */
    private boolean autoPlayFirst;                          // automatically start playing first track when user opens activity
    /**
     * pendingRequest and pendingType are always set and reset together; -1 in either means no
     * ringtone request is waiting for a permission or settings result.
     */
    private int pendingRequest = -1;                        // when waiting for android OS to show permission request dialogs
    private int pendingType = -1;                           // list position of the item waiting for a permission result

    //    Player Objects
    //
    private boolean serviceBound = false;                   // true if service is connected (can access music player object)
    /**
     * Set as soon as bindService is called, so onStart and playTrack do not bind a second time
     * while the connection is still on its way; onStop clears it with serviceBound.
     */
    private boolean bindRequested = false;                  // true if we have requested that the service be bound
    private AudioService audioService;                      // The service that plays the music
    private AudioServiceReceiver audioReceiver;             // Receiver of intents from service
    /**
     * Flipped by the blink runnable each time it runs, so successive runs alternate between
     * showing and hiding the time.
     */
    private boolean blinkVisible = false;                   // toggled on each blink of the time display
    private AudioCacheService audioCacheService;            // The service that caches audio files on local storage
    private SetRingtoneReceiver ringtoneReceiver;           // Receiver that get the "finished" message from SetRingtoneService
    private AudioCacheController cacheController;
    private CacheSyncTask cacheSyncTask;
    /**
     * Read from the "AutoPlayTrack" intent extra in onCreate; it takes precedence over
     * autoPlayFirst and is cleared after one use.
     */
    private int autoPlayTrack = -1;                         // track to auto play when activity is started (-1 means no track to auto-play)

    // service UI
    //
    private SeekBar seekBar;                                // the seekbar control as found in the main layout (null if not present in this app)
    private TextView timeCurrent;                           // the time being displayed in the time display
    private TextView trackTitle;                            // the track title or status message being displayed in the now playing display
    private ImageButton playButton;                         // the play button control in the audio control bar
    private ImageButton pauseButton;                        // the pause button control in the audio control bar
    private ImageButton stopButton;                         // the stop button control in the audio control bar

    private final Handler handler = new Handler();          // posts work to the UI thread
    /**
     * Captured in onCreate from the default display's rotation.
     */
    private int lastRotation = -1;

    /**
     * Binding callbacks for AudioService. On connection it reconciles the activity's playlist with
     * the one the service already holds, then runs any auto-play request that was waiting for the
     * service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder exposes the service through serviceRef; get() may yield null, which is
            // why each later step checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            isServiceActive();
            updateUi();

            // make sure time blinks if audio service is paused
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlink(Radio264827.this);

            // When the playlist is still loading, playlist is null and nothing is handed over
            // here; the PLAYLIST_LOADED broadcast does the sync later through syncPlaylist.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist;

                servicePlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty list keeps it. Its instance replaces
                // the activity's one only when both describe the same list, so the adapter and the
                // service then share one current index and playback state. A different non-empty
                // list is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        // hasPendingUpdate returns false, so the service's auto-play is switched
                        // off here.
                        audioService.setAutoPlay(hasPendingUpdate());
                        hasPendingUpdate();
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // An empty or missing service playlist is replaced by this station's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(hasPendingUpdate());
                }
                hasPendingUpdate();

                // A specific auto-play track wins over autoPlayFirst. Both flags are cleared and
                // the method returns, so track 0 is not started on top of the requested one.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    clearAutoPlayTrack(Radio264827.this);
                    clearAutoPlayFirst(Radio264827.this);
                    return;
                }
                if (autoPlayFirst)
                {
                    playTrack(0);
                    clearAutoPlayFirst(Radio264827.this);
                }
            }
        }

        // Only the flag is cleared; the audioService reference is kept until onDestroy nulls it.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Same binder pattern as the player connection; the cache service reference comes from
            // serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then the station's own cache file is handed
            // to mergeAndDeleteCache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio264827_cache.dat");
            hasPendingUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The controller is dropped with the connection.
            cacheController = null;
            hasPendingUpdate();
        }
    };

    /**
     * BlinkController repeatedly runs this runnable while started; each run flips the time display
     * between visible and invisible. stopBlink forces it visible afterwards, so it is never left
     * hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrent != null)
            {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for its playback position and writes it to the seek bar (when present) and
     * the time display. It reschedules itself every 1000 ms only while the service reports
     * playing, so a pause or stop ends the loop without any explicit cancel.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            int pos;

            if (audioService == null)
                return;

            if (seekBar != null)
            {
                pos = audioService.getPosition();
                // A position of -1 means the service has none; the seek bar then gets -1 and the
                // time shows "0:00".
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                // The next run is posted on the seek bar's own queue; without a seek bar the time
                // view's queue is used below.
                if (audioService.isPlaying())
                    seekBar.postDelayed(positionUpdater, 1000L);
            }
            else
            {
                isServiceActive();
                pos = audioService.getPosition();
                if (pos != -1)
                    setCurrentTime(TimeFormatter.format(pos));
                else
                    setCurrentTime("0:00");
                if (audioService.isPlaying())
                    timeCurrent.postDelayed(positionUpdater, 1000L);
            }
        }
    };


    /**************************************/
    /*               Logic                */
    /**************************************/

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's five broadcasts: loaded, not loaded, expanded, saved and
         * error. Load and expand both replace the playlist field and push it to the adapter and,
         * when appropriate, to the service.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist newPlaylist;
            boolean changeAudioService;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            // This is how we know when playlist has been loaded and unpacked
            if ("com.mivorio.dev889414.app1043743.Radio264827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced: the service is switched to the new list
                // only if it has no list or is playing the old copy of this station's list.
                // Comparing after the assignment would test the new list instead.
                changeAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode always starts at the default (OFF) on load, while shuffle comes from
                // preferences via getShuffleMode.
                repeatMode = Radio264827.defaultRepeatMode();
                shuffleMode = getShuffleMode();

                // get playlist
                newPlaylist = Radio264827_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current track over into the new list
                    // before the adapter shows it, so the playing row stays marked.
                    syncPlaylist(Radio264827.this, playlist);

                    updateAdapter();

                    // save playlist
                    savePlaylist();

                    if (changeAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the list is in place, the controls and time display are refreshed
                    // against the service's current state.
                    isSeekPending();
                    isServiceActive();
                    updateUi();

                    // make sure time blinks if audio service is paused
                    if (audioService != null && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
                        startBlink(Radio264827.this);

                    hasPendingUpdate();
                }
            }

            // This is how we know if playlist could not be loaded (will initiate expand)
            else if ("com.mivorio.dev889414.app1043743.Radio264827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or too old saved file makes the list be rebuilt from the resource
                // arrays; the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }

            // This is how we know when playlist has been expanded
            else if ("com.mivorio.dev889414.app1043743.Radio264827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                changeAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Radio264827.defaultRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Radio264827_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio264827.this, playlist);

                    updateAdapter();

                    if (changeAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasPendingUpdate();
                }

                // The refresh spinner stops even when no new playlist was produced.
                stopRefreshAnimation();
            }

            // This is how we know if playlist was saved
            else if ("com.mivorio.dev889414.app1043743.Radio264827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            // This is how we know if playlist save, load, or expand failed
            else if ("com.mivorio.dev889414.app1043743.Radio264827.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status;

                // The status extra must hold the name of a PlaylistStatus constant, because
                // valueOf throws IllegalArgumentException for any other string; a missing extra
                // skips the switch.
                status = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        // Only an expand failure changes the UI, by stopping the refresh spinner
                        // started in expandPlaylist.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // This is how we know when audio has been successfully set as a ringtone
            if ("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            // This is how we know that an error occurred and the audio could not be set as a ringtone
            else if ("com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives player broadcasts. Every one is dropped while the service is playing some other
     * list, so another station's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistActive())
                return;

            // This is how we know when the audio state changed
            if ("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED".equals(action))
            {
                String state;

                state = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.STATE");
                intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws for any other
                // value, including null.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // While preparing, the title comes from the service, the pause button is
                    // shown, blinking stops and the position restarts at 0.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPause(true);
                        stopBlink(Radio264827.this);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress(Radio264827.this);
                        updatePlayPause(false);
                        stopBlink(Radio264827.this);
                        // On stop the title is cleared unless it is the "no track" message, which
                        // is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing refreshes the whole control area from the service before switching
                    // to the pause button and ending any blink left over from a pause.
                    case Playing:
                        isSeekPending();
                        isServiceActive();
                        updateUi();
                        updatePlayPause(true);
                        stopBlink(Radio264827.this);
                        break;
                    // Paused shows the play button and makes the time blink until playback resumes
                    // or stops.
                    case Paused:
                        updatePlayPause(false);
                        startBlink(Radio264827.this);
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the adapter can mark the current
                // track's new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            // This is how we know that the audio position & duration changed
            else if ("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED".equals(action))
            {
                int pos;

                // with a seek bar, update its position and the time display;
                // otherwise update only the time display
                if (seekBar != null)
                {
                    pos = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    isServiceActive();
                    pos = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }

            // This is how we know when the extra text changed (radio stream text is included in extra text)
            else if ("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text;

                isTickEnabled();

                text = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.NOW_PLAYING_TEXT");
                // An empty stream text becomes the "no track" message. A real text that arrives
                // while the service is stopped is blanked unless the title already shows "no
                // track", so a stopped player does not show stream text.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }

            // This is how we know when the currently-playing track changes
            else if ("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            // This is how we know about errors reported by the playback service
            else if ("com.mivorio.dev889414.app1043743.broadcast.ERROR".equals(action))
            {
                // A broadcast without a message leaves the title as it is.
                String message = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // this receiver will get broadcasts from the AudioCacheService
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            hasPendingUpdate();
        }
    }

    /**
     * Maps the ringtone type codes used by setRingtone (1 ringtone, 2 notification, 4 alarm) to
     * their display names for toast messages; any other code throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int type)
    {
        int resource;
        String label;

        switch (type)
        {
            case 2:
                resource = R.string.notification_sound;
                break;

            case 4:
                resource = R.string.alarm_sound;
                break;

            case 1:
                resource = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        label = getString(resource);
        return label;
    }

    /**
     * Builds the share and "listening to" text for a playlist item. The title is followed by
     * whichever of album, artist and extra text are present, in that order, inside parentheses,
     * and remote items also get their uri. An item with no title shows only its uri. The result is
     * always wrapped in the listening_to string, even when empty.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text;

        text = "";
        if (item != null)
        {
            String title;
            String path;
            title = item.title;
            if (title != null && title.length() > 0)
            {
                String album;
                String artist;
                String extra;
                boolean haveAlbum;
                boolean haveArtist;
                boolean haveExtra;

                album = item.album;
                artist = item.artist;
                extra = item.shoutcast;

                haveAlbum = album != null && album.length() > 0;
                haveArtist = artist != null && artist.length() > 0;
                haveExtra = extra != null && extra.length() > 0;

                // For example title "A", no album, artist "B", extra "C" gives "A (B, C)"; title
                // "A" with album "X" only gives "A (X)"; title "A" alone gives "A".
                if (haveAlbum || haveArtist || haveExtra)
                {
                    text = title + " (";
                    if (haveAlbum)
                    {
                        text += album;
                        if (haveArtist)
                            text += ", " + artist;
                        if (haveExtra)
                            text += ", " + extra;
                    }
                    else if (haveArtist)
                    {
                        text += artist;
                        if (haveExtra)
                            text += ", " + extra;
                    }
                    else
                    {
                        if (haveExtra)
                            text += extra;
                    }
                    text += ")";
                }
                else
                    text = title;

                // Remote items get their uri appended after a space, e.g. "A (B) " followed by the
                // uri.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";
                    path = item.uri;
                    text += path;
                }
            }
            else
            {
                path = item.uri;
                if (path == null || path.length() <= 0)
                    text = "";
                else
                    text = item.uri;
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Second step of the ringtone flow, after write-settings access is granted. It stores the
     * request and row first, because the permission result callbacks read them back from the
     * fields. Without storage permission it either shows a rationale dialog or asks directly and
     * returns; the answer arrives in onRequestPermissionsResult. With permission it sets the
     * ringtone at once and clears the pending pair.
     */
    private void handleRingtonePermission(int request, int position)
    {
        pendingRequest = request;
        pendingType = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // The same listener serves both buttons of the rationale dialog, so it switches on
                // which: OK sends the system request with the stored request code, Cancel and back
                // both drop the pending pair.
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio264827.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequest);
                                break;

                            default:
                                pendingRequest = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }

        // Request codes map to ringtone types here: 1 to 1, 2 to 2, 3 to 4.
        switch (request)
        {
            case PENDING_REQUEST_RINGTONE:
                setRingtone(position, 1);
                break;

            case PENDING_REQUEST_NOTIFICATION:
                setRingtone(position, 2);
                break;

            case PENDING_REQUEST_ALARM:
                setRingtone(position, 4);
                break;

            default:
                break;
        }
        pendingRequest = -1;
        pendingType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing how old the file may
     * be; the outcome returns as a LOADED or NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMilliseconds)
    {
        Intent intent;

        intent = new Intent("com.mivorio.dev889414.app1043743.Radio264827.PlaylistManager.action.LOAD", null, this, Radio264827_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264827_playlist.json");
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Called with the result of a track info task. The task and pending item are cleared at once
     * so the cancel listener and onSaveInstanceState no longer see a request in progress, and the
     * dialog work is posted to the UI thread's handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(Radio264827.this, item, info);
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the dialog's
                    // views only while this flag is true.
                    showingTrackInfo = true;    // dialog is about to be shown, but isn't shown yet
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, which can be
     * different objects. It persists the mode under PLAYLIST_MODE, the key getShuffleMode reads
     * first, and toasts the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        Playlist tempPlaylist;
        SharedPreferences prefs;
        SharedPreferences.Editor persisted;

        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        if (audioService != null)
            tempPlaylist = audioService.getPlaylist();
        else
            tempPlaylist = null;
        if (tempPlaylist != null)
            tempPlaylist.shuffleMode = shuffleMode;

        prefs = getPrefs();
        if (prefs != null)
        {
            persisted = prefs.edit();
            if (persisted != null)
            {
                persisted.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after already sees
                // the new value.
                persisted.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sends the repeat mode to the service and the activity's list, stores it under REPEAT_MODE in
     * the same preferences file, and toasts the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        prefs = getPrefs();
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Fills the track info fields read by onPrepareDialog. With stream info, the title becomes the
     * item title, a blank line and the stream title. The stream section lists online status,
     * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are always emptied, so their sections stay hidden.
     */
    private static void fillTrackInfo(Radio264827 radio, AudioItem item, StreamInfo info)
    {
        String description;

        if (info != null && info != StreamInfo.empty())
        {
            String NEWLINE = System.getProperty("line.separator");
            String NEWLINE2 = NEWLINE + NEWLINE;
            radio.trackInfoTitle = info.getTitle().length() > 0 ? (item.title + NEWLINE2 + info.getTitle()) : item.title;
            description = radio.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            description += NEWLINE + radio.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            description += NEWLINE + radio.getString(R.string.metadata_peak_listeners, info.peakListeners);
            description += NEWLINE + radio.getString(R.string.metadata_max_listeners, info.maxListeners);
            description += NEWLINE + radio.getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            radio.trackInfoTitle = item.title;
            description = "";
        }
        radio.trackInfoShoutcast = description;

        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.description;
    }

    /**
     * Two-button dialog whose OK and Cancel share one listener, which must check which button was
     * pressed; the cancel listener covers back presses and taps outside.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the service is playing and
     * playing this station's list; otherwise play shows even if another list is playing. Views are
     * looked up lazily and kept.
     */
    private void updatePlayPause(boolean playing)
    {
        boolean showPause;

        showPause = playing && isPlaylistActive();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    static boolean isSeekPending()
    {
        return false;
    }

    /**
     * Asks the cache service where a path is stored and checks that the file exists; it returns
     * false without a cache service or for a null or empty path. Called from CacheSyncTask's
     * background thread.
     */
    static boolean isCachedFile(Radio264827 radio, String path)
    {
        boolean flag;

        flag = false;
        if (radio.audioCacheService != null && path != null && path.length() > 0)
        {
            File file;
            String cachePath;

            cachePath = radio.audioCacheService.getCachePath(path);
            file = new File(cachePath);
            flag = file.exists();
        }

        return flag;
    }

    /**
     * True for any non-null uri other than the one in lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String html)
    {
        boolean flag;

        flag = html != null && !html.equals(lastBadHtml);
        return flag;
    }

    /**
     * First step of the ringtone flow when the app may not change system settings. OK opens the
     * system write-settings page for this package and the answer comes back through
     * onActivityResult; Cancel and back drop the pending pair.
     */
    private void requestWriteSettingsPermission(int request, int position)
    {
        pendingRequest = request;
        pendingType = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                Intent intent;

                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The write settings permission is granted on the system Settings screen;
                        // the result comes back through onActivityResult()
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name in this URI must be the app's own package, or the
                        // settings screen opens for a different app.
                        intent.setData(Uri.parse("package:com.mivorio.dev889414.app1043743"));
                        startActivityForResult(intent, ACTION_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequest = -1;
                        pendingType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequest = -1;
                pendingType = -1;
            }
        });
    }

    /**
     * Makes the service play from the given playlist while keeping the player's position in it. If
     * the service's playlist is not the new one itself but is the same list as the new one, the
     * current index is worked out again from the item the player holds. If the
     * service's playlist is neither, the method returns without handing the new playlist over. In
     * every other case the new playlist is handed to the service at the end, even when the service
     * had no playlist before.
     */
    static void syncPlaylist(Radio264827 radio, Playlist playlist)
    {
        if (radio.audioService != null && playlist != null)
        {
            int index;
            Playlist servicePlaylist;

            servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Example of the index recovery below: the service's list says index 3 but its
                // player holds a track that sits at 5 in the new list, so indexOf finds 5 and that
                // becomes the new list's current index. If the item is found neither by object nor
                // by uri, index stays -1 and the new list keeps its own index.
                Playlist.init();
                if (servicePlaylist != playlist)
                {
                    if (!servicePlaylist.isSameAs(playlist))
                        return;
                    index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), radio.audioService.getCurrentItem()))
                    {
                        AudioItem item;

                        item = radio.audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = playlist.indexOf(item);
                            if (index == -1)
                                index = playlist.indexOf(item.uri);
                        }
                        else
                            index = -1;
                    }
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The new list takes over the service's current playback state so the adapter can
                // mark the playing row.
                playlist.playbackState = radio.audioService.getState();
            }
            radio.audioService.setPlaylist(playlist);
            radio.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is created and reused, so a new message replaces the one on screen instead of
     * queueing behind it; null and empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isServiceActive()
    {
        return true;
    }

    /**
     * Chooses the control bar color and tints the play, pause and stop icons and the title and
     * time texts with it. A themeColor of -1 means use the text color of the toolbar theme, if
     * that attribute resolves; otherwise the given color is used. accentColor starts equal to that
     * color and is replaced by the theme's accent when the theme resolves.
     */
    private void applyTheme(int themeColor)
    {
        int themeAttrId;
        Context themeStyleId;
        int themeTintColor;

        if (themeColor == -1)
        {
            themeAttrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttrId != 0)
            {
                themeStyleId = ThemeUtils.getThemedContext(this, themeAttrId);
                iconColor = ThemeUtils.getTextColor(themeStyleId);
            }
        }
        else
            iconColor = themeColor;

        accentColor = iconColor;
        themeAttrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeAttrId != 0)
        {
            themeStyleId = ThemeUtils.getThemedContext(this, themeAttrId);
            themeTintColor = ThemeUtils.getAccentColor(themeStyleId, iconColor);
            accentColor = themeTintColor;
        }
        ImageView icon;
        TextView title;
        icon = findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        icon = findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        title = findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(iconColor);
        title = findViewById(R.id.time_current);
        if (title != null)
            title.setTextColor(iconColor);
        icon = findViewById(R.id.stop);
        if (icon != null)
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
     * the item is not a live stream and, for a ringtone (type 1), that the device has telephony.
     * Each failed check shows a long toast naming the problem. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            if (playlist != null)
            {
                AudioItem item;

                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.source.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    else
                        // devices without telephony (wifi-only tablets) cannot have a ringtone
                    if (!isPhoneDevice() && (ringtoneType == 1))
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent;

                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up once and reused; without a time view in the layout the call does
     * nothing.
     */
    private void setCurrentTime(String text)
    {
        if (timeCurrent == null)
            timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setText(text);
    }

    static boolean isTickEnabled()
    {
        return true;
    }

    /**
     * Plays a row of the list. The row index is used both for the playlist's current index and for
     * the adapter lookup, so the two must stay aligned. Nothing happens before the service is
     * connected. The playlist is handed to the service with auto-play off, then a play intent with
     * the index starts the track.
     */
    private void playTrack(int index)
    {
        PlaylistAdapter adapter;
        AudioItem item;

        if (playlist != null)
            playlist.setCurrentIndex(index);
        adapter = (PlaylistAdapter) recycler.getAdapter();
        item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateUi fetch the service's now-playing text
            // again, since updateUi sets the title only when trackTitle is null.
            trackTitle = null;
            // After a disconnect the service is bound again with the same play intent and updateUi
            // waits for onServiceConnected.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateUi();
        }
    }

    /**
     * The text is also kept in statusText, which is saved with the instance state and restored in
     * onCreate.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitle == null)
            trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setText(text);
    }

    static boolean hasPendingUpdate()
    {
        return false;
    }

    /**
     * Repeat mode used each time a list is loaded or expanded.
     */
    protected static Playlist.RepeatMode defaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    private static String eventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from the station's resource arrays. An empty list shell with the station's
     * path, modes and owner is handed to the playlist manager, and the service is started with the
     * ids of the file, title, description and type arrays, the save file name and a request to
     * save once expanded. The result arrives as a PLAYLIST_EXPANDED broadcast; the refresh spinner
     * runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent;
        Playlist.PlaylistExpander builder;

        intent = new Intent("com.mivorio.dev889414.app1043743.Radio264827.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264827_PlaylistManager.class);
        builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio264827/radio_playlist_1043743_889414_264827";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Both build paths name this station as the list's owner, so loaded, expanded and fixed
        // lists reopen it from the playback notification.
        builder.ownerClassName = getClass().getName();
        // The shell is put in place in the manager before the service is started with the expand
        // action.
        Radio264827_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264827_track_files);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264827_track_titles);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264827_track_descriptions);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264827_track_types);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264827_playlist.json");
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the RecyclerView: the adapter is created on the first call
     * and reused later with the new list. The list scrolls to the position saved by saveListState,
     * 0 by default. Any waiting auto-play request is then carried out.
     */
    private void updateAdapter()
    {
        int listIndex;
        PlaylistAdapter adapter;
        SharedPreferences prefs;

        if (recycler == null)
            return;

        if (recycler.getAdapter() == null)
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264827));
        else
        {
            adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            boolean same;

            // An auto-play track starts only if the service is stopped, or paused on a different
            // list; a service paused on this same list keeps its track. For example, paused on
            // another station means the requested track starts. autoPlayTrack is cleared either
            // way.
            if (autoPlayTrack >= 0)
            {
                same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                    playTrack(0);
            }
            else
                return;

            // Reached after either auto-play branch, so autoPlayFirst never outlives one attempt.
            autoPlayFirst = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the activity's
     * own getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs;

        prefs = getSharedPreferences("com.mivorio.dev889414.app1043743.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The saved PLAYLIST_MODE wins. Without one, the playlist's mode, then the service's, then
     * SEQUENTIAL is used. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;
        String savedMode;

        savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, together with the
     * playlist's playback state and current index. updateAdapter restores the row the next time
     * the adapter is set. Nothing is written before the layout manager exists.
     */
    private void saveListState()
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (layoutManager != null)
        {
            int firstVisibleItemPosition;

            firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
                firstVisibleItemPosition = 0;

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds this station's list; the receivers, updateUi and
     * the prev/next buttons use it to tell this station's playback from another list's.
     */
    private boolean isPlaylistActive()
    {
        boolean active;

        active = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return active;
    }

    /**
     * Stops the blink and then forces the time visible, because the blink may have stopped on its
     * hidden phase.
     */
    static void stopBlink(Radio264827 radio)
    {
        if (radio.blinkController != null && radio.timeCurrent != null)
        {
            radio.blinkController.stop();
            radio.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 the check is skipped and writing settings counts as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean flag;

        flag = true;
        if (Build.VERSION.SDK_INT >= 23)
            flag = Settings.System.canWrite(this);
        return flag;
    }

    /**
     * A missing telephony service is treated as a phone; only PHONE_TYPE_NONE makes the device
     * count as non-phone.
     */
    private boolean isPhoneDevice()
    {
        boolean flag;
        TelephonyManager manager;

        flag = false;
        manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            flag = true;

        return flag;
    }

    /**
     * Expanding the refresh action view shows the spinner. If the menu has not been created yet,
     * the request is remembered in progressWhenReady and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation()
    {
        boolean startWhenReady;

        startWhenReady = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Looks up the seek bar lazily, then resets it and the time display to 0.
     */
    static void resetProgress(Radio264827 radio)
    {
        if (radio.seekBar == null)
            radio.seekBar = radio.findViewById(R.id.seekbar);
        if (radio.seekBar != null)
            radio.seekBar.setProgress(0);
        radio.setCurrentTime("0:00");
    }

    /**
     * Clears progressWhenReady too, so a menu created later does not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Brings the control bar in line with the service, but only while it plays this station's
     * list. The title is set only when no title view is cached, i.e. after playTrack or onStop
     * dropped it. If the service is playing, the position updater is started here.
     */
    private void updateUi()
    {
        if (audioService != null && isPlaylistActive())
        {
            if (audioService.hasTrack())
            {
                if (trackTitle == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                if (pos != -1)
                    setCurrentTime(TimeFormatter.format(pos));
                else
                    setCurrentTime("0:00");
                if (audioService.isPlaying() && timeCurrent != null)
                    timeCurrent.postDelayed(positionUpdater, 1000L);
            }
            else
                setCurrentTime("0:00");

            updatePlayPause(audioService.isPlaying());
        }
    }

    /**
     * Publishes the activity's current list to the playlist manager before the save intent, which
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent("com.mivorio.dev889414.app1043743.Radio264827.PlaylistManager.action.SAVE", null, this, Radio264827_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264827_playlist.json");
        Radio264827_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    static void startBlink(Radio264827 radio)
    {
        if (radio.blinkController != null)
            radio.blinkController.start();
    }

    /**
     * These helpers clear one auto-play or info field and return the cleared value.
     */
    static int clearAutoPlayTrack(Radio264827 radio)
    {
        radio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoPlayFirst(Radio264827 radio)
    {
        radio.autoPlayFirst = false;
        return false;
    }

    static AudioItem clearGettingTrackInfo(Radio264827 radio)
    {
        radio.gettingTrackInfo = null;
        return null;
    }

    /**************************************/
    /*               Events               */
    /**************************************/

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes from the adapter are ignored.
        if (index < 0)
            return;
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row index; onContextItemSelected
     * reads both back. The ringtone entry also needs a telephony device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item;

            item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (allowRingtone && isPhoneDevice())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (allowNotification)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (allowAlarm)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (allowShare)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title;

        title = getString(R.string.Radio264827_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Back from the system write-settings page: if access is now granted and a request is pending,
     * the flow moves on to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data)
    {
        if (request == ACTION_WRITE_SETTINGS)
        {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings)
            {
                if (pendingRequest != -1 && pendingType != -1)
                    handleRingtonePermission(pendingRequest, pendingType);
            }
            else
            {
                pendingRequest = -1;
                pendingType = -1;
            }
        }

        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop go to the service as
     * intents. Prev and next go to the service when it plays this list; otherwise only the list's
     * current index moves and the rows are redrawn.
     */
    @Override
    public void onClick(View view)
    {
        int nextId;
        Intent intent;
        RecyclerView.Adapter adapter;

        if (view == null)
            return;

        nextId = view.getId();
        if (nextId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes at the list's current index, or 0 when there is no list.
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (nextId == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (nextId == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (nextId == R.id.prev)
        {
            if (isPlaylistActive())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.previous();
                adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (nextId == R.id.next)
        {
            if (isPlaylistActive())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.next(Playlist.AddMode.MANUAL);
                adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (nextId == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (nextId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
            // there is no list.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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
     * Handles context menu choices: the item id is the row index, where -1 means a menu item not
     * built by onCreateItemContextMenu and is passed to super. The group id selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index;
        int menuType;
        AudioItem audioItem;
        Intent intent;

        index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        menuType = item.getGroupId();
        switch (menuType)
        {
            case 6:     // track info
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.source.isLive();
                        gettingTrackInfo = audioItem;
                        // Showing the progress dialog is what starts the request: onPrepareDialog
                        // reads gettingTrackInfo and launches the matching info task.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case 1:     // ringtone
                if (allowRingtone)
                {
                    // Ringtone types need two grants in turn: write-settings access first, then
                    // storage permission in handleRingtonePermission.
                    if (canWriteSettings())
                        handleRingtonePermission(PENDING_REQUEST_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(PENDING_REQUEST_RINGTONE, index);
                }
                return true;

            case 2:     // notification sound
                if (allowNotification)
                {
                    if (canWriteSettings())
                        handleRingtonePermission(PENDING_REQUEST_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(PENDING_REQUEST_NOTIFICATION, index);
                }
                return true;

            case 3:     // alarm sound
                if (allowAlarm)
                {
                    if (canWriteSettings())
                        handleRingtonePermission(PENDING_REQUEST_ALARM, index);
                    else
                        requestWriteSettingsPermission(PENDING_REQUEST_ALARM, index);
                }
                return true;

            case 4:     // share
                if (allowShare)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String url;

                            // The share text is the item's now-playing text, falling back to the
                            // app name when it is empty.
                            url = getNowPlayingText(audioItem);
                            if (url.length() == 0)
                                url = getString(R.string.listening_to, AppNameResolver.resolve(this, appNameId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, url);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            // Download then play: a play intent for this row, this list and a PendingIntent that
            // reloads the saved playlist is wrapped in a PendingIntent handed to the download. The
            // bound cache service gets it directly; otherwise the cache service is started with a
            // download intent. Live streams and items that are not downloadable are skipped.
            case 11:    // download, then play
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                    {
                        PendingIntent pendingIntent;
                        // Each PendingIntent gets a new request code because PendingIntents whose
                        // intents differ only in extras would otherwise be treated as the same
                        // one, and a second row's download could reuse the first row's play data.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String audioTitle = audioItem.title;
                        Intent audioIntent = new Intent("com.mivorio.dev889414.app1043743.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", index);
                        audioIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            audioIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_ID", currentPlaylist.id);
                        audioIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_MANAGER_PREFIX", Radio264827_PlaylistManager.getPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty())
                            audioIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TITLE", audioTitle);
                        Intent loadIntent = Radio264827_PlaylistManager.createLoadIntent(this, "Radio264827_playlist.json");
                        audioIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        // Without a PendingIntent the download is not started and a toast reports
                        // the failure.
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null)
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:    // download
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                    {
                        // A plain download goes to the bound cache service directly, otherwise to
                        // the cache service as an intent with auto-play off.
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri);
                        else
                        {
                            intent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 13:    // cancel download
                if (playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;

            case 14:
            case 15:    // play
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:    // pause
                // Pause and stop act only when the row is the current track of the list the
                // service is playing; a pause on any other row does nothing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17:    // stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            // Resets the row's cache progress to 0. For the track currently playing from this
            // list, the player's position is reset as well. Rows are redrawn only when something
            // changed.
            case 18:    // remove from cache
                if (audioService != null && playlist != null)
                {
                    boolean notify;

                    notify = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        notify = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        notify = true;
                    }
                    if (notify)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Deletes the row's cached file through the bound cache service, or by starting it
            // with a DELETE intent when it is not bound.
            case 19:    // delete cached file
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCache(audioItem.uri);
                        else
                        {
                            intent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen in order: control bar, button listeners, list view, saved state, launch
     * intent, then the playlist. If the playlist manager is not already busy, an expandable list
     * is loaded from its saved file and a fixed list is built straight from the resource arrays.
     * Otherwise only the flags and spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean restoringTrackInfo;
        ViewStub stub;
        Intent intent;
        Display display;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264827_activity_title);

        stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // The ViewStub is replaced by the radio control bar; if inflation yields nothing the
            // stub is hidden.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain the recycler view, since it is used without a null check here
        // and in the receivers.
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (appNameId == -1)
            appNameId = AppNameResolver.getAppNameResId(this);

        // A dialog that was showing, or an info request still in progress, counts as restoring
        // track info.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        if (!Radio264827_PlaylistManager.isLoading(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio264827_track_types, R.array.Radio264827_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // A normal start accepts a saved file up to 86400000 ms (one day) old; while
                // restoring track info the age passed is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder;
                Playlist.PlaylistExpander filled;

                // A fixed list is built synchronously with the same path, modes and owner as an
                // expanded one, so no broadcast is needed before the adapter shows it.
                builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio264827/radio_playlist_1043743_889414_264827";
                filled = builder.addTracks(this, R.array.Radio264827_track_files, R.array.Radio264827_track_titles,
                    R.array.Radio264827_track_descriptions, R.array.Radio264827_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                updateAdapter();
            }
        }
        else
        {
            // On a fresh start the refresh flags are computed here; on recreation the values
            // restored from the bundle are kept.
            if (savedInstanceState == null)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio264827_track_types, R.array.Radio264827_track_files);
            // An expand started before recreation keeps its spinner running.
            if (Radio264827_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // The theme colors are applied first; onToolbarSwatchReady may apply a swatch color later.
        applyTheme(-1);
    }

    /**
     * Builds each dialog once per id; showDialog reuses it until removeDialog, and onPrepareDialog
     * refills it on every show. Both ways of closing the track info dialog clear showingTrackInfo
     * so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        // Cancelling the progress dialog stops the running info task and removes
                        // the dialog, so the next request gets a fresh dialog. With no task
                        // running, the cancel changes no state.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            clearGettingTrackInfo(Radio264827.this);
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise. Refresh is kept only
     * for expandable lists, and a spinner requested before the menu existed starts now that
     * refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean defaultMenu;
        MenuInflater inflater;
        MenuItem item;

        defaultMenu = false;

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, defaultMenu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task so its result is not delivered after destruction, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items not handled here fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        String url;
        AudioItem audioItem;

        handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the list is rebuilt, so updateAdapter scrolls
                // back to it when the expanded list arrives.
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Share text comes from the service's now-playing text when it has a track other than
            // "no track", followed by the uri of a remote current item. Otherwise it uses the
            // playlist's current item, and finally the app name.
            case R.id.share:
                url = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle;
                    AudioItem currentItem;

                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                        url = getString(R.string.listening_to, trackTitle);
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (url.length() > 0)
                            url += " ";
                        url += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    audioItem = playlist.getCurrentItem();
                    url = getNowPlayingText(audioItem);
                }
                if (url.length() == 0)
                    url = getString(R.string.listening_to, AppNameResolver.resolve(this, appNameId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                break;
        }

        if (!handled)
        {
            boolean selectedItem = super.onOptionsItemSelected(item);
            if (selectedItem)
                return true;
        }

        return handled;
    }

    /**
     * The list position is saved every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs just before they appear. For track info, each section's heading, divider
     * and text are shown only when its field is non-empty, and the saved scroll offset is
     * restored. For the progress dialog, the matching info task is started: a stream request for
     * live items, an asset reader for assets and a remote request for the rest.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = gettingTrackInfo;
            if (item != null)
            {
                // A live item whose uri equals lastBadHtml skips the stream request and shows the
                // dialog with empty stream info.
                if (item.source.isLive())
                {
                    if (isNewHtml(item.uri))
                    {
                        gettingTrackInfo = item;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info)
                            {
                                showTrackInfo(item, info);
                            }
                        };
                        MediaRequest streamTask = new MediaRequest(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                gettingTrackInfo = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo info)
                    {
                        showTrackInfo(item, info);
                    }
                };
                // Assets are opened from the playlist folder: folder "tracks" and uri "a.mp3" give
                // "tracks/a.mp3", while a null or empty folder uses the uri alone.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String path = item.uri;
                        String folder = playlist.folder;
                        String assetName = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null)
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed in a posted call rather than
            // while it is being prepared.
            if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Permission answers for the storage request: a grant runs setRingtone for the stored row with
     * the type matching the code. An empty result array, as when the request is interrupted, sets
     * nothing. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PENDING_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingType, 1);
                break;

            case PENDING_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingType, 2);
                break;

            case PENDING_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingType, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequest = -1;
        pendingType = -1;
    }

    /**
     * When returning to an expandable list, the manager's last status decides the reload: EXPANDED
     * rebuilds from resources and SAVED reloads the file with a one-day limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistIsExpandable)
        {
            PlaylistStatus status;

            AdHelper.reset();
            status = Radio264827_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is kept across a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate. The dialog's scroll offset is read
     * from the live view only while the track info dialog is showing; otherwise no offset is saved
     * and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once, guarded by serviceBound and bindRequested, and registers the
     * three local receivers once each. onStop undoes all of this and resets the fields to null,
     * which is what lets the next onStart register them again.
     */
    @Override
    protected void onStart()
    {
        IntentFilter filter;

        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !bindRequested)
        {
            Intent intent;

            bindRequested = true;
            intent = new Intent("com.mivorio.dev889414.app1043743.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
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

        if (ringtoneReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev889414.app1043743.Radio264827.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev889414.app1043743.Radio264827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev889414.app1043743.Radio264827.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev889414.app1043743.Radio264827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev889414.app1043743.Radio264827.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, and cancels a running cache
     * sync. It unbinds when bound or when a bind is still pending, unregisters the receivers and
     * drops the cached title and seek bar views so they are looked up again. The spinner and its
     * pending flag are cleared as well.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistIsExpandable && !Radio264827_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitle = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 leaves the control bar background as it is; the icons are re-tinted
     * either way with primaryColor, where -1 again means the theme's own text color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int primaryColor)
    {
        LinearLayout layout;

        if (color != -1)
        {
            toolbarColor = color;
            layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyTheme(primaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // brings the cache states of the playlist items in line with the cached files and the player
    //
    final class CacheSyncTask extends AsyncTask
    {
        Radio264827 radio;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed;

            changed = false;
            if (radio.playlist != null && radio.audioCacheService != null)
            {
                boolean cacheAllowed;
                boolean queueEnabled;

                cacheAllowed = NetworkUtils.isCacheAllowed();
                queueEnabled = NetworkUtils.isDownloadAllowed();
                if (radio.audioService != null)
                {
                    boolean isMyPlaylistPlaying;
                    AudioItem currentItem;
                    int count;
                    AudioItem item;
                    String path;
                    boolean isMyTrackPlaying;
                    CacheItem cacheItem;
                    CacheItem.CacheState cacheState;

                    isMyPlaylistPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is used as the current item
                    // so that no row counts as the playing track.
                    currentItem = isMyPlaylistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    count = radio.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        item = radio.playlist.getItem(index);
                        if (item != null)
                        {
                            path = item.uri;
                            isMyTrackPlaying = item.isSameAs(currentItem);
                            if (radio.audioCacheService.hasCacheEntry(path))
                            {
                                cacheItem = radio.audioCacheService.getCacheItem(path);
                                // A pinned entry is unpinned when caching is not allowed or its
                                // file is missing. An unpinned downloaded entry is pinned when its
                                // file exists and caching is allowed, and otherwise reset to NONE.
                                if (cacheItem.pinned)
                                {
                                    if (!cacheAllowed || !isCachedFile(radio, cacheItem.fileName))
                                    {
                                        radio.audioCacheService.setPinned(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheAllowed && isCachedFile(radio, cacheItem.fileName))
                                        radio.audioCacheService.setPinned(path, true);
                                    else
                                        radio.audioCacheService.updateStatus(path, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                cacheState = cacheItem.state;
                                // Queued entries are downloaded once downloads are allowed;
                                // entries still marked playing or streaming for a row that is not
                                // the current track are set to STOPPED.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLive())
                                        radio.audioCacheService.download(item.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isMyPlaylistPlaying || !isMyTrackPlaying))
                                {
                                    radio.audioCacheService.updateStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player skips the row
                            // without counting a change.
                            if (isMyPlaylistPlaying && isMyTrackPlaying)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                        radio.audioCacheService.updateStatus(path, CacheItem.CacheState.STREAMING);
                                    else
                                        radio.audioCacheService.updateStatus(path, CacheItem.CacheState.PLAYING);
                                }
                                else
                                {
                                    if (!radio.audioService.isPaused())
                                        continue;
                                    radio.audioCacheService.updateStatus(path, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count;
                    AudioItem item;
                    String path;
                    CacheItem cacheItem;

                    count = radio.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        item = radio.playlist.getItem(index);
                        if (item != null)
                        {
                            path = item.uri;
                            if (radio.audioCacheService.hasCacheEntry(path))
                            {
                                cacheItem = radio.audioCacheService.getCacheItem(path);
                                if (cacheItem.pinned)
                                {
                                    if (cacheAllowed && isCachedFile(radio, cacheItem.fileName))
                                        continue;
                                    radio.audioCacheService.setPinned(path, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheAllowed && isCachedFile(radio, cacheItem.fileName))
                                        radio.audioCacheService.setPinned(path, true);
                                    else
                                        radio.audioCacheService.updateStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed;
            RecyclerView.Adapter adapter;

            changed = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled and the background pass
            // reported a change.
            if (!isCancelled() && changed && radio.recycler != null)
            {
                adapter = radio.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
