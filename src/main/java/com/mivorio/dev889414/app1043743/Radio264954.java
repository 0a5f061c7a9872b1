/*
 * Runs one radio station screen. On create it asks Radio264954_PlaylistManager to load the saved
 * playlist file, and a not-loaded broadcast makes it start an expansion from the station's four
 * track arrays; whichever playlist comes back fills the list. It binds to AudioService and hands
 * the playlist over only when the service is idle, stopped or already on the same playlist, so
 * another station's playback is not taken over until the user taps. A long press offers track
 * info: dialog 3, a progress dialog, starts a status-page or tag lookup whose listener fills the
 * trackInfo fields and opens dialog 2. Those fields and lastBadHtml are carried across rotation in
 * the saved-instance bundle.
 */
package com.mivorio.dev889414.app1043743;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * A station screen: its playlist from Radio264954_PlaylistManager, played by AudioService, with
 * track info shown through the nested StatusPageListener, TagsListener, ShowTrackAlone and
 * TrackInfoFailed.
 */
public class Radio264954
	extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Becomes the skeleton's path in expandPlaylist, and build() copies it into id, which isSameAs
	 * compares.
	 */
	private static final String PLAYLIST_ID = "Radio264954/radio_playlist_1043743_889414_264954";
	/**
	 * The saved playlist file name, sent with both the load request and the expand-and-save
	 * request.
	 */
	private static final String PLAYLIST_FILE = "Radio264954_playlist.json";
	/**
	 * Prefixes of the manager's actions, its extras, and the audio service's actions and extras.
	 * Each full name is a prefix plus a suffix, so these must match the names the manager and the
	 * service use.
	 */
	private static final String MANAGER = "com.mivorio.dev889414.app1043743.Radio264954.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev889414.app1043743.PlaylistManager.extra.";
	private static final String AUDIO = "com.mivorio.dev889414.app1043743.";

	/**
	 * The answer of the last status page that failed, kept across rotation.
	 */
	volatile String lastBadHtml;
	/**
	 * Text of the info dialog's sections. A null or empty value hides its section in
	 * updateTrackInfoControls.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set when dialog 2 is opened and cleared by its OK button or by cancelling it; saved in the
	 * bundle.
	 */
	boolean showingTrackInfo;

	/**
	 * Runs the lookup failure runnables, and the removal of an orphaned dialog 3, from the main
	 * thread's queue.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;
	private AudioService audioService;
	private RecyclerView recyclerView;
	private View trackInfoView;
	/**
	 * The track chosen in the context menu, held until onPrepareDialog(3) takes it and starts its
	 * lookup.
	 */
	private AudioItem pendingItem;
	/**
	 * The running lookup, kept so that cancelling dialog 3 or destroying the screen can cancel it.
	 */
	private TrackInfoTask infoTask;
	private final Receiver receiver = new Receiver();

	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The playlist may have loaded before the service connected, so it is offered here as
			// well as in showPlaylist.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			handPlaylistToService();
			updateControls();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Every call that reaches the service checks for null, so the buttons do nothing until
			// it reconnects.
			audioService = null;
		}
	};

	/**
	 * Fills the track info from a live stream's status and shows it.
	 */
	static void showStationInfo(Radio264954 radio, AudioItem item, StreamInfo info)
	{
		// removeDialog also drops the managed progress dialog, so the next lookup builds a fresh
		// one.
		radio.removeDialog(3);
		clearTrackInfo(radio);
		String separator = System.getProperty("line.separator");
		// Example: the item title "Jazz" and the stream title "Song A" give "Jazz", a blank line,
		// then "Song A"; an empty stream title leaves just "Jazz".
		radio.trackInfoTitle = info.getTitle().length() > 0 ? item.title + separator + separator + info.getTitle() : item.title;
		// A status of 0 reads as offline and any other value as online. The listener counts and
		// the bitrate fill the string resources' placeholders, one line each.
		radio.trackInfoShoutcast = radio.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
			+ separator + radio.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
			+ separator + radio.getString(R.string.metadata_peak_listeners, info.peakListeners)
			+ separator + radio.getString(R.string.metadata_max_listeners, info.maxListeners)
			+ separator + radio.getString(R.string.metadata_bitrate, info.bitrate);
		radio.trackInfoDescription = item.description;
		// The dialog view exists only after the first showDialog(2), so on a first lookup these
		// two calls do nothing and onPrepareDialog fills the view instead.
		refreshTrackInfo(radio);
		radio.showingTrackInfo = true;
		updateTrackInfoControls(radio);
		radio.showDialog(2);
	}

	/**
	 * Sets every field to an empty string, which hides every section until a caller sets the ones
	 * it has.
	 */
	static void clearTrackInfo(Radio264954 radio)
	{
		radio.trackInfoTitle = "";
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = "";
	}

	/**
	 * Puts the track info into the info dialog's views, once the dialog has been made.
	 */
	static void refreshTrackInfo(Radio264954 radio)
	{
		View view = radio.trackInfoView;
		if ( view != null )
		{
			// A missing title shows a placeholder string instead of an empty line.
			String title = radio.trackInfoTitle;
			((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0 ? title : radio.getString(R.string.track_has_no_title));
			((TextView) view.findViewById(R.id.artist_text)).setText(radio.trackInfoArtist);
			((TextView) view.findViewById(R.id.album_text)).setText(radio.trackInfoAlbum);
			((TextView) view.findViewById(R.id.year_text)).setText(radio.trackInfoYear);
			((TextView) view.findViewById(R.id.shoutcast_text)).setText(radio.trackInfoShoutcast);
			((TextView) view.findViewById(R.id.description_text)).setText(radio.trackInfoDescription);
		}
	}

	/**
	 * Shows each section of the info dialog that has text, and hides the others.
	 */
	static void updateTrackInfoControls(Radio264954 radio)
	{
		View view = radio.trackInfoView;
		if ( view != null )
		{
			showSection(view, radio.trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
			showSection(view, radio.trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
			showSection(view, radio.trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
			showSection(view, radio.trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
			showSection(view, radio.trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);
		}
	}

	/**
	 * Gives each view of a section (heading, rule line and text) the same visibility, so a section
	 * is either wholly shown or wholly gone.
	 */
	private static void showSection(View view, String text, int... ids)
	{
		for ( int id : ids )
		{
			view.findViewById(id).setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio264954_activity_title);
		// The controls stub is inflated from radio_controls. NO_ID leaves the inflated root with
		// the id from its own layout.
		ViewStub controls = findViewById(R.id.music_controls);
		controls.setLayoutResource(R.layout.radio_controls);
		controls.setInflatedId(View.NO_ID);
		controls.inflate();
		findViewById(R.id.play).setOnClickListener(this);
		findViewById(R.id.pause).setOnClickListener(this);
		findViewById(R.id.stop).setOnClickListener(this);
		// this screen has no shuffle or repeat modes
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// Restores the info fields and the last failed status page after rotation; the keys must
		// match those in onSaveInstanceState.
		if ( savedInstanceState != null )
		{
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		}
		// Registered before the load is started, so the manager's answer has a receiver waiting.
		IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(AUDIO + "broadcast.STATE_CHANGED");
		filter.addAction(AUDIO + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		// Skips a second request while the manager is still working, for example after a rotation;
		// the screen then waits for that work's broadcast.
		if ( !Radio264954_PlaylistManager.isLoadingOrExpanding(this) )
		{
			// The maximum age of the saved file: 86,400,000 ms, which is 24 hours.
			startService(Radio264954_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		}
		// BIND_AUTO_CREATE creates the service when it is not running. The PLAYER_TYPE extra
		// carries the same value that is later set on playerType.
		bindService(new Intent(AUDIO + "audio.action.START", null, this, AudioService.class).putExtra(AUDIO + "extra.PLAYER_TYPE", 3),
			connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy()
	{
		if ( infoTask != null )
		{
			// Stops a lookup that is still running for this screen.
			infoTask.cancel(true);
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		// Undoes the registration and the binding made in onCreate.
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
	}

	/**
	 * The saved playlist is missing or stale: the manager builds it from the track arrays.
	 */
	private void expandPlaylist()
	{
		// A fresh expander is still PENDING, so build() does not return null. It returns the
		// skeleton with its id and folder set from path, and the manager gets it through
		// setLoadedPlaylist before the EXPAND request is sent.
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(this);
		skeleton.path = PLAYLIST_ID;
		Radio264954_PlaylistManager.setLoadedPlaylist(skeleton.build());
		startService(new Intent(MANAGER + "action.EXPAND", null, this, Radio264954_PlaylistManager.class)
			.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio264954_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio264954_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio264954_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio264954_track_types)
			.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private void showPlaylist(Playlist loaded)
	{
		playlist = loaded;
		// Set here so that the playlist, whether loaded from the file or expanded, names this
		// screen.
		playlist.ownerClassName = getClass().getName();
		// Each loaded list gets a new adapter that uses this screen's row layout.
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264954));
		handPlaylistToService();
	}

	/**
	 * An idle service, or one on this same playlist, takes this screen's list; a stopped one plays
	 * the track that the launch asks for (AutoPlayTrack, from the playback notification).
	 */
	private void handPlaylistToService()
	{
		// Example: the service is playing another station's list, so it is neither idle nor
		// stopped, and the ids differ; nothing is handed over. Once that playback stops, this list
		// replaces it.
		if ( audioService != null && playlist != null && (audioService.getPlaylist() == null || audioService.isStopped()
			|| playlist.isSameAs(audioService.getPlaylist())) )
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			int autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);
			if ( autoPlayTrack != -1 && audioService.isStopped() )
			{
				// Removed before playing, because the activity keeps its intent across rotation; a
				// later hand-over would otherwise start the track again.
				getIntent().removeExtra("AutoPlayTrack");
				startAudio(AUDIO + "audio.action.PLAY", autoPlayTrack);
			}
		}
	}

	/**
	 * Hands this screen's list to the service, whatever it plays, and plays the track.
	 */
	private void playTrack(int index)
	{
		if ( audioService != null )
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			startAudio(AUDIO + "audio.action.PLAY", index);
		}
	}

	private void startAudio(String action, int index)
	{
		// Does nothing until the service is bound. Actions that need no track pass -1 as the
		// index.
		if ( audioService != null )
		{
			startService(new Intent(action, null, this, AudioService.class)
				.putExtra(AUDIO + "extra.TRACK_INDEX", index).putExtra(AUDIO + "extra.PLAYER_TYPE", 3));
		}
	}

	private void updateControls()
	{
		// Pause is shown only while the service plays this same playlist; any other state,
		// including another station playing, shows Play.
		boolean playing = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.isPlaying();
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
		if ( audioService != null )
		{
			((TextView) findViewById(R.id.track_title)).setText(audioService.getNowPlayingText());
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if ( id == R.id.play && playlist != null )
		{
			// When no track is current, the current index is -1, and it is sent on as it is.
			playTrack(playlist.getCurrentIndex());
		}
		else if ( (id == R.id.next || id == R.id.prev) && playlist != null )
		{
			// through the service when it holds this list; otherwise only the selection moves
			handPlaylistToService();
			if ( audioService != null && playlist.isSameAs(audioService.getPlaylist()) )
			{
				// The service supplies the next and previous action names, and -1 leaves the
				// choice of track to it.
				startAudio(id == R.id.next ? audioService.getNextAction() : audioService.getPreviousAction(), -1);
			}
			else
			{
				if ( id == R.id.next )
				{
					// MANUAL wraps round. Example: with 3 tracks, next() from index 2 goes to 0,
					// and previous() from 0 goes to 2.
					playlist.next(Playlist.AddMode.MANUAL);
				}
				else
				{
					playlist.previous();
				}
				// Redraws every row so the bold row follows the new current index.
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
		else if ( id == R.id.pause )
		{
			startAudio(AUDIO + "audio.action.PAUSE", -1);
		}
		else if ( id == R.id.stop )
		{
			startAudio(AUDIO + "audio.action.STOP", -1);
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Guards against NO_POSITION from a row being laid out, and against a position past the
		// end of a replaced list.
		if ( playlist != null && playlist.isValidIndex(position) )
		{
			playTrack(position);
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if ( item != null )
		{
			menu.setHeaderTitle(item.title);
			// Group 6 marks this menu's item, and the item id carries the row position, which
			// onContextItemSelected reads back.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
		// getItem returns null for a position beyond the current list, so a menu left from an
		// older list does nothing.
		if ( menuItem.getGroupId() == 6 && playlist != null && playlist.getItem(menuItem.getItemId()) != null )
		{
			pendingItem = playlist.getItem(menuItem.getItemId());
			// onPrepareDialog(3) starts the lookup for pendingItem.
			showDialog(3);
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if ( id == 2 )
		{
			// Managed dialogs are created once per id, and dialog 2 is never removed, so this view
			// is reused for each later showing. Until this runs, refreshTrackInfo and
			// updateTrackInfoControls do nothing.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
				.setOnCancelListener(dialog -> showingTrackInfo = false)
				.create();
		}
		if ( id == 3 )
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Pressing Back while the dialog waits cancels the lookup and drops the dialog.
			progress.setOnCancelListener(dialog -> {
				if ( infoTask != null )
				{
					infoTask.cancel(true);
					infoTask = null;
				}
				removeDialog(3);
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Dialog 3 starts the lookup for the chosen track: a live stream's status page
	 * (StatusPageListener, or the track alone through ShowTrackAlone when the page fails), a file's
	 * tags (TagsListener, or the TrackInfoFailed toast when they can't be read).
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if ( id == 2 )
		{
			// Refills the reused view each time it is shown, including after rotation from the
			// restored fields.
			refreshTrackInfo(this);
			updateTrackInfoControls(this);
			return;
		}
		// Taken and cleared before the lookup starts, so a later showing of dialog 3 cannot run it
		// again.
		final AudioItem item = pendingItem;
		if ( id != 3 || item == null )
		{
			// a dialog 3 restored after rotation has no lookup behind it
			if ( id == 3 )
				handler.post(() -> removeDialog(3));
			return;
		}
		pendingItem = null;
		// A live stream gets its status page; any other source gets a tag lookup.
		if ( item.source.isLive() )
		{
			final StatusPageListener stationInfo = new StatusPageListener(this, item);
			// The wrapper lets a failed page both pass its answer to StatusPageListener and still
			// show the track through ShowTrackAlone. A successful page goes on to showStationInfo.
			MediaRequest request = new MediaRequest(new TrackInfoTask.Listener()
			{
				@Override
				public void onTrackInfo(StreamInfo info)
				{
					stationInfo.onTrackInfo(info);
				}

				@Override
				public void onError(String message, int code)
				{
					stationInfo.onError(message, code);
					// Posted to the handler, so the dialog change runs from the main thread's
					// queue.
					handler.post(new ShowTrackAlone(Radio264954.this, item));
				}
			});
			// Stored so that cancelling dialog 3 or destroying the screen can cancel the lookup.
			infoTask = request;
			request.execute(item.uri);
			return;
		}
		final TagsListener tags = new TagsListener(this, item);
		TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
		{
			@Override
			public void onTrackInfo(TrackInfo info)
			{
				tags.onTrackInfo(info);
			}

			@Override
			public void onError(String message, int code)
			{
				// Unlike the live case, a failed tag lookup opens no info dialog; it shows only
				// the toast.
				handler.post(new TrackInfoFailed(Radio264954.this));
			}
		};
		// An asset track is opened under the playlist's folder: for example, folder "X" and uri
		// "a.mp3" open "X/a.mp3".
		if ( item.isAsset() )
		{
			try
			{
				AssetInfoTask task = new AssetInfoTask(listener);
				infoTask = task;
				task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
			}
			catch ( IOException e )
			{
				// openFd throws when the asset cannot be opened as a file descriptor. The failure
				// goes through the handler like the others.
				handler.post(new TrackInfoFailed(this));
			}
			return;
		}
		// Any other track is read from its URI.
		RemoteInfoTask task = new RemoteInfoTask(listener);
		infoTask = task;
		task.execute(item.uri);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means the theme has no primary colour, and then the controls keep their own
		// background.
		if ( color != -1 )
		{
			findViewById(R.id.music_controls).setBackgroundColor(color);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio264954_activity_title);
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
		// Up starts the first class name in this array.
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
		// Up is offered only when the theme defines colorPrimary.
		return new MivorioActivity.ActivityState().isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * The playlist manager's and the playback service's broadcasts.
	 */
	class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ( (MANAGER + "broadcast.PLAYLIST_LOADED").equals(action) || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action) )
			{
				// Both a loaded file and a finished expansion hand over the playlist through the
				// manager's getLoadedPlaylist.
				showPlaylist(Radio264954_PlaylistManager.getLoadedPlaylist());
			}
			else if ( (MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action) )
			{
				// Starts the expansion, whose EXPANDED broadcast then reaches the first branch.
				expandPlaylist();
			}
			else if ( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) )
			{
				// Service broadcasts redraw only while the service holds this screen's playlist.
				// Before the playlist loads, playlist is null and they are ignored.
				updateControls();
				// The adapter exists here, because playlist is set only in showPlaylist, which
				// also sets the adapter.
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Listener for a station's audio request. It records some errors and passes stream info on for
	 * display.
	 */
	static final class StatusPageListener
		implements TrackInfoTask.Listener
	{
		final Radio264954 radio;
		final AudioItem item;

		StatusPageListener(Radio264954 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onError(String message, int code)
		{
			// Only codes -3 and -1 store the message in lastBadHtml. Other codes are ignored.
			if ((code == -3) || (code == -1))
				this.radio.lastBadHtml = message;
		}

		@Override
		public final void onTrackInfo(StreamInfo info)
		{
			// The item supplies the title and description, and the stream info supplies the stream
			// title and listener figures.
			Radio264954.showStationInfo(this.radio, this.item, info);
		}
	}

	/**
	 * Fills the track info fields for the item and opens dialog 2, first removing dialog 3.
	 */
	static final class TagsListener
		implements TrackInfoTask.Listener
	{
		final Radio264954 radio;
		final AudioItem item;

		TagsListener(Radio264954 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			this.radio.removeDialog(3);
			Radio264954.clearTrackInfo(this.radio);
			this.radio.trackInfoTitle = this.item.title;
			// Without track info, artist, album and year are blanked rather than left over from an earlier
			// track. Title and description always come from the item.
			if (trackInfo != null)
			{
				this.radio.trackInfoArtist = trackInfo.artist;
				this.radio.trackInfoAlbum = trackInfo.album;
				this.radio.trackInfoYear = trackInfo.year;
			}
			else
			{
				this.radio.trackInfoArtist = "";
				this.radio.trackInfoAlbum = "";
				this.radio.trackInfoYear = "";
			}
			// Files have no status section, and an empty value hides it.
			this.radio.trackInfoShoutcast = "";
			this.radio.trackInfoDescription = this.item.description;
			Radio264954.refreshTrackInfo(this.radio);
			this.radio.showingTrackInfo = true;
			Radio264954.updateTrackInfoControls(this.radio);
			// showDialog(2) builds the view on first use, and onPrepareDialog fills it from these
			// fields.
			this.radio.showDialog(2);
		}
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Controls are updated right after
	 * clearing, before showingTrackInfo is set.
	 */
	static final class ShowTrackAlone
		implements Runnable
	{
		final Radio264954 radio;
		final AudioItem item;

		ShowTrackAlone(Radio264954 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run()
		{
			this.radio.removeDialog(3);
			Radio264954.clearTrackInfo(this.radio);
			Radio264954.updateTrackInfoControls(this.radio);
			// Only the title and description are set, so onPrepareDialog(2) hides the other
			// sections.
			this.radio.trackInfoTitle = this.item.title;
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
			this.radio.trackInfoShoutcast = "";
			this.radio.trackInfoDescription = this.item.description;
			Radio264954.refreshTrackInfo(this.radio);
			this.radio.showingTrackInfo = true;
			this.radio.showDialog(2);
		}
	}

	/**
	 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
	 */
	static final class TrackInfoFailed
		implements Runnable
	{
		final Radio264954 radio;

		TrackInfoFailed(Radio264954 radio)
		{
			this.radio = radio;
		}

		@Override
		public final void run()
		{
			// Drops the progress dialog so that the next lookup builds a new one.
			this.radio.removeDialog(3);
			Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
		}
	}
}
