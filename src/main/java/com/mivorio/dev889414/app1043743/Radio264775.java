/*
 * Shows a radio playlist in a RecyclerView and controls AudioService playback through intents and
 * a bound reference to that service. Playlist data moves through the Radio264775_PlaylistManager
 * service. The load, expand and save helpers hand it a playlist statically or by intent extras,
 * and PlaylistManagerReceiver picks up the outcome from local broadcasts, swaps in the new
 * playlist, aligns it with the service and rebinds the adapter. AudioServiceReceiver turns
 * playback broadcasts into title, timer, blink and play/pause updates. Binding and receiver
 * registration happen in onStart and are undone in onStop, so service callbacks reach the UI only
 * while the activity is started. The track info dialog uses the legacy showDialog/onPrepareDialog
 * pair, and its fields survive recreation through the saved instance state.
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

public class Radio264775 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	//region Playlist loading

	private void loadPlaylist(long maxAgeInMilliseconds)
	{
		// Asks the playlist manager to load the saved JSON playlist file, passing the given age
		// under MAX_AGE_MILLISECS. onCreate passes one day normally and 0 when a track info dialog
		// was showing or being fetched. PlaylistManagerReceiver listens for the loaded and
		// not-loaded outcomes.
		Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264775.PlaylistManager.action.LOAD", null,
				this, Radio264775_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264775_playlist.json");
		intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	//endregion

	//region Class variables

	private static boolean progressUpdatesEnabled = true;

	/**
	 * Background colour from onToolbarSwatchReady, painted onto the music_controls layout; it is
	 * only assigned when the swatch colour is not -1.
	 */
	private int toolbarColor;

	/**
	 * -1 means not yet resolved; onCreate fills it once from AppNameResolver, and both share paths
	 * use it for the fallback "listening to" text.
	 */
	int appNameId = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerMode streamMode = PlayerMode.STREAM;

	//region Track Info Dialog

	private View trackInfoView;

	/**
	 * Vertical scroll offset of the track info dialog. It is captured from the live dialog in
	 * onSaveInstanceState and reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Texts for the track info dialog. onPrepareDialog hides each section whose string is null or
	 * empty, and all of these are carried across recreation in the saved bundle.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	/**
	 * Stream statistics block built by showTrackInfo for live items; stored tracks set it to an
	 * empty string so its section hides.
	 */
	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. A non-null value after recreation tells onCreate a fetch
	 * was in progress, which makes it reload the playlist with max age 0. It is cleared when the
	 * fetch completes, fails or is cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * Running info fetch; cancelled in onDestroy and when the user cancels the progress dialog.
	 */
	TrackInfoTask currentTask;

	/**
	 * URI of the last live stream whose info came back null or empty. hasNewHtml returns false for
	 * it, so asking again shows only the item's own data without a new fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the track info dialog should be visible; the dialog's OK and cancel handlers
	 * clear it, and it gates filling the dialog in onPrepareDialog.
	 */
	boolean showingTrackInfo;

	//endregion

	//region Receivers

	private AudioServiceReceiver audioReceiver;

	/**
	 * Each of the three receivers is created and registered on the local broadcast manager in
	 * onStart, then unregistered and nulled in onStop; the null checks keep onStart from
	 * registering one twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	//endregion

	//region Toast and colors

	private Toast toast = null;

	/**
	 * Tint for the play, pause and stop icons and the title and time text. applyThemeColor
	 * overwrites it from an explicit swatch colour or from the toolbar theme.
	 */
	private int toolbarColorValue = 0xdfffffff;

	/**
	 * Accent derived from toolbarColorValue through the toolbar theme; equals toolbarColorValue
	 * when that theme attribute resolves to 0.
	 */
	private int toolbarSecondaryColor = 0xdfffffff;

	//endregion

	//region Player controls

	private String statusText;

	/**
	 * Looked up lazily. onStop nulls it so the next lookup finds the view in the current
	 * hierarchy.
	 */
	private SeekBar seekBar;

	/**
	 * Elapsed time label. progressRunnable is posted on it when there is no seek bar, and the
	 * blink runnable toggles its visibility while paused.
	 */
	private TextView timeCurrentView;

	/**
	 * playTrack and onStop null this field; syncPlayerUi takes a null value as the signal to
	 * re-read the now-playing text from the service.
	 */
	private TextView trackTitleView;

	/**
	 * Play and pause trade visibility in updatePlayPauseButtons, so at most one of them shows.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	//endregion

	//region Rotation handling

	private boolean retainedInstance;

	//endregion

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Used for every receiver registration here, so the broadcasts stay within this process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Service instance taken from the binder in onServiceConnected; null until the bind completes,
	 * so callers test it before use.
	 */
	private AudioService audioService;

	/**
	 * serviceBinding marks a bindService call that has been issued; together with serviceBound it
	 * keeps onStart and playTrack from binding again and tells onStop that unbindService is
	 * needed.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	//region Set Ringtone support

	private boolean ringtoneAllowed = false;

	/**
	 * These flags and ringtoneAllowed gate both the ringtone, notification and alarm context items
	 * and their handlers; all start false.
	 */
	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	/**
	 * Request code of a sound request waiting on a permission (1 ringtone, 2 notification, 3
	 * alarm) and the track it applies to; -1 in both means nothing is pending. They are set and
	 * reset together.
	 */
	private int pendingPermissionType = -1;

	private int pendingPermissionTrack = -1;

	//endregion

	//region Share support

	private boolean shareAllowed = true;

	/**
	 * When false, onCreateOptionsMenu removes the share action from the toolbar.
	 */
	private boolean shareVisible = true;

	//endregion

	//region Progress bar and refresh menu

	private boolean progressRunning;

	/**
	 * Refresh menu item whose action view is expanded as a progress indicator while the playlist
	 * expands; null when the menu has no refresh item or has not been created.
	 */
	private MenuItem refreshItem;

	//endregion

	//region Refresh handling

	private boolean needRefreshAction;

	/**
	 * True when the resource arrays describe a playlist the manager must expand; such playlists
	 * are loaded and saved through the manager service instead of being built in place.
	 */
	private boolean playlistExpandable;

	//endregion

	//region AudioCache

	// Audio cache variables

	private boolean cacheBound;

	/**
	 * Set by cacheConnection. When it is null, the cache actions in onContextItemSelected fall
	 * back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;

	private AudioCacheController cacheCallback;

	/**
	 * Cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask prepareTask;

	//endregion

	//region Auto play

	private boolean autoPlayPending;

	//endregion

	private Playlist playlist;

	//endregion

	//region Helper methods

	private void showToast(String text)
	{
		// Reuses one Toast so a new message replaces the text of the previous one; null or empty
		// text shows nothing.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void checkPermissionThenSet(int requestCode, int trackIndex)
	{
		// The request is recorded first so that the rationale dialog and
		// onRequestPermissionsResult know which sound type and track to apply once storage
		// permission arrives.
		pendingPermissionType = requestCode;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			// Codes 1, 2 and 3 map to ringtone, notification and alarm; the same numbers serve as
			// permission request codes and as context menu group ids.
			switch (requestCode)
			{
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Permission was already granted and the sound was handled, so nothing remains
			// pending.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
		else
		{
			// When the system suggests a rationale, ask first. The positive button requests
			// permission with the pending type as request code, which onRequestPermissionsResult
			// maps back to the sound type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio264775.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionType);
										break;

									// Cancel or any other button abandons the pending request.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
	}

	private void applyThemeColor(int textColor)
	{
		// -1 means no explicit colour, so the text colour comes from the toolbar theme. If that
		// theme attribute resolves to 0, toolbarColorValue keeps its previous value, initially
		// 0xdfffffff.
		if (textColor == -1)
		{
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				toolbarColorValue = textColor;
			}
		}
		else
		{
			toolbarColorValue = textColor;
		}
		// The secondary colour starts as the primary one and becomes the theme's accent only when
		// a toolbar theme exists.
		toolbarSecondaryColor = toolbarColorValue;
		int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (theme != 0)
			toolbarSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarColorValue);
		// SRC_IN tints only the opaque pixels of each icon, keeping its shape.
		ImageView button = findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);

		button = findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);

		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(toolbarColorValue);

		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarColorValue);

		button = findViewById(R.id.stop);
		if (button != null)
			button.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		// Sets the mode on both the shown playlist and the one the service plays, which can be
		// different objects, then stores it under PLAYLIST_MODE so getPlaybackMode returns it
		// later.
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist executingPlaylist = null;
		if (audioService != null)
		{
			executingPlaylist = audioService.getPlaylist();
		}
		if (executingPlaylist != null)
			executingPlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Same pattern as setPlaylistMode, except that the service receives the mode through its
		// own setRepeatMode call; the value is stored under REPEAT_MODE.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setAsSound(int trackIndex, int ringtoneType)
	{
		// Checks run in order: external storage mounted, playlist present, index valid, then live
		// streams are refused and ringtones are refused on devices without telephony. A request
		// that passes them all goes to SetRingtoneService with the item, the playlist folder and
		// the RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem track = null;
				if (playlist.isValidIndex(trackIndex))
					track = playlist.getItem(trackIndex);
				if (track != null)
				{
					if (track.source.isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String timeText)
	{
		// Lazy lookup so the label works even when called before onCreate finds it, or after
		// onStop's reset.
		if (timeCurrentView == null)
			timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	private void playTrack(int position)
	{
		// The playlist cursor moves first; the item is then read from the adapter, and a position
		// the adapter cannot resolve starts nothing.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem) adapter.getItem(position);
		boolean found = item != null;
		if (found)
		{
			if (audioService != null)
			{
				// The service gets this playlist and has auto-play switched off before the
				// explicit play intent supplies the track index.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached view makes syncPlayerUi fetch the new now-playing text.
				trackTitleView = null;
				// When not yet bound, bind with the same intent; onServiceConnected will refresh
				// the controls once the connection arrives.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
					syncPlayerUi();
			}
		}
	}

	private void setTrackTitle(String trackTitle)
	{
		// statusText is kept even if the view is missing, because onSaveInstanceState saves it and
		// onCreate restores the title from it.
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	private String getSoundTypeName(int type)
	{
		// Only the three RingtoneManager types are valid; any other value throws
		// IllegalArgumentException.
		int resId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private static String buildEventName()
	{
		// "Radio" lower-cased plus "_event" yields "radio_event".
		String title = "Radio";
		return title.toLowerCase() + "_event";
	}

	private void refreshPlaylist()
	{
		// Starts an expansion of the resource arrays in the manager service. The base playlist is
		// handed over through the static setCurrentPlaylist before the intent starts, because the
		// intent carries only resource ids, the file name and the save-after-expanding flag.
		Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264775.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio264775_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio264775/radio_playlist_1043743_889414_264775";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio264775_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264775_track_files);
		intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264775_track_titles);
		intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264775_track_descriptions);
		intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264775_track_types);
		intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264775_playlist.json");
		intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
		// hideRefreshMenu.
		updateRefreshMenu();
	}

	private void updateAdapter()
	{
		PlaylistAdapter adapter;
		PlaylistAdapter existingAdapter;

		// The adapter is created on first use; later calls reuse it with the new playlist.
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264775);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			existingAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (existingAdapter != null)
			{
				existingAdapter.setPlaylist(playlist);
			}
		}
		// Restores the list position stored by savePlaybackState, or 0 when none is stored. This
		// is the per-activity preference file from getPreferences, not the shared one from
		// getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
		// Auto-play needs both a playlist and the service. A track from the launching intent wins
		// over autoPlayPending, and playback starts only when the service is stopped or is paused
		// on another list, so a paused session of this list is left alone. Example: autoPlayTrack
		// 2 with the service stopped plays track 2, then autoPlayTrack becomes -1.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (!autoPlayPending)
				return;
			else
			{
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
				{
					playTrack(0);
				}
			}
			// Reached after either auto-play branch, so the pending flag is consumed even when
			// nothing was started.
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Shared preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
		// per-activity file used for the list position.
		return getSharedPreferences("com.mivorio.dev889414.app1043743.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaybackMode()
	{
		// A stored preference wins; without one the mode comes from the shown playlist, then the
		// service, then SEQUENTIAL. Enum valueOf throws if the stored name is not a ShuffleMode
		// constant.
		Playlist.ShuffleMode playMode = null;
		String modeName = getPrefs().getString("PLAYLIST_MODE", null);
		if (modeName != null)
			playMode = Playlist.ShuffleMode.valueOf(modeName);

		if (playMode == null)
		{
			if (playlist != null)
				playMode = playlist.shuffleMode;
			else if (audioService != null)
				playMode = audioService.getShuffleMode();
			else
				playMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playMode;
	}

	private void savePlaybackState()
	{
		// Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION),
		// plus the playlist's playback state and current index. Nothing is written when the layout
		// manager is missing.
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
				firstVisibleItem = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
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

	private boolean isPlayingCurrent()
	{
		// True only when the service is bound and plays a list that isSameAs judges equal to the
		// shown one; the two need not be the same object.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// From API 23 the user must grant WRITE_SETTINGS; earlier versions return true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
			return true;
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
		// phone.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateRefreshMenu()
	{
		// With the menu present, expands the refresh item's action view and clears
		// progressRunning. Without it, progressRunning stays true so onCreateOptionsMenu can start
		// the progress once it finds the item.
		boolean noRefreshAction = true;
		if (refreshItem != null)
		{
			noRefreshAction = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		progressRunning = noRefreshAction;
	}

	private void hideRefreshMenu()
	{
		// Collapses the progress view and drops any deferred start.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressRunning = false;
	}

	private void syncPlayerUi()
	{
		// Acts only while the service plays this activity's list. A position of -1 shows 0:00.
		// While playing, earlier posts of progressRunnable are removed before a new one, so a
		// single one-second update cycle runs on the label.
		if (audioService != null && isPlayingCurrent())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
			else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause appears only when the service is playing this same list; if it plays another list,
		// play is shown.
		boolean showPause = playing && isPlayingCurrent();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private void resetProgress()
	{
		// Returns the seek bar to 0 and the label to 0:00, used when the service reports Stopped.
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * BlinkController repeatedly runs the runnable that toggles the time label's visibility.
	 */
	private void startBlinking()
	{
		if (blinkHelper != null)
			blinkHelper.start();
	}

	private void stopBlinking()
	{
		// Forces the label visible because the blink may stop while it is hidden; nothing happens
		// if the label has not been found.
		if (blinkHelper != null && timeCurrentView != null)
		{
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void savePlaylist()
	{
		// Hands the current playlist object to the manager statically, then starts the SAVE action
		// with the JSON file name; the outcome comes back as PLAYLIST_SAVED or an ERROR broadcast.
		Intent intent = new Intent("com.mivorio.dev889414.app1043743.Radio264775.PlaylistManager.action.SAVE", null,
				this, Radio264775_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.FILENAME", "Radio264775_playlist.json");
		Radio264775_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Applies the executing playlist's current track and state to a newly loaded playlist
	private void syncWithService(Playlist newPlaylist)
	{
		// When the service holds a different object for the same list, the service's own index is
		// used if it still points at the service's current item; otherwise the new list is
		// searched for that item, first as an item and then by URI. A list that isSameAs rejects
		// returns early and is not handed to the service.
		if (audioService != null && newPlaylist != null)
		{
			Playlist executingPlaylist = audioService.getPlaylist();
			if (executingPlaylist != null)
			{
				Playlist.init();
				if (executingPlaylist != newPlaylist)
				{
					if (!executingPlaylist.isSameAs(newPlaylist))
						return;
					int executingIndex = executingPlaylist.getCurrentIndex();
					if (executingIndex == -1 ||
							!AudioItem.areSame(executingPlaylist.getItem(executingIndex), audioService.getCurrentItem()))
					{
						AudioItem executingItem = audioService.getCurrentItem();
						if (executingItem != null)
						{
							executingIndex = newPlaylist.indexOf(executingItem);
							if (executingIndex == -1)
								executingIndex = newPlaylist.indexOf(executingItem.uri);
						}
						else
							executingIndex = -1;
					}
					// An index of -1, or one outside the new list, leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(executingIndex))
						newPlaylist.setCurrentIndex(executingIndex);
				}
				// The service's playback state is copied onto the new playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the lists match or the service had no playlist, so from here on the
			// service holds the new object.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// True only when the cache service is bound, the name is non-empty and the cached file
		// exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getCachePath(fileName)).exists();
	}

	//endregion

	//region Lifecycle overrides

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the receivers on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio264775_activity_title);

		// Convert to the real layout resource (radio), and allow it to be inflated.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own ids, so play, pause and stop can be found
			// right after.
			stub.setInflatedId(android.view.View.NO_ID);
			android.view.View inflated = stub.inflate();
			if (inflated == null)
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

		// The layout must contain R.id.recycler; it is used without a null check.
		recyclerView = findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppNameResolver.getAppNameResId(this);

		boolean gettingTrackInfo;

		// Restores the track info state. gettingTrackInfo becomes true when the dialog was showing
		// or a fetch was pending, which later forces an immediate playlist load.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_EXTRA);
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_EXTRA);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_EXTRA);
			if (pendingItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_EXTRA);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_EXTRA);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_EXTRA);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_EXTRA);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_EXTRA);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_EXTRA);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_EXTRA, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_EXTRA);
			if (statusText != null)
				setTrackTitle(statusText);
			progressRunning = savedInstanceState.getBoolean(PROGRESS_RUNNING_EXTRA);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_EXTRA);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_EXTRA);
		}
		else
			gettingTrackInfo = false;

		// AUTO_PLAY_TRACK_EXTRA names a track to start once both the playlist and the service are
		// ready; -1 means none.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
		}
		autoPlayPending = false;
		// Three paths. While the manager is loading or expanding, wait for its broadcast. For an
		// expandable list, ask it to load the saved file. Otherwise build the playlist directly
		// from the resource arrays and show it now.
		if (!Radio264775_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264775_track_types, R.array.Radio264775_track_files);
			if (playlistExpandable)
			{
				// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Max age 0 is used
				// when track info was on screen or being fetched.
				long millisecondsSinceLastLoad = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || gettingTrackInfo)
					millisecondsSinceLastLoad = 0;
				needRefreshAction = true;
				loadPlaylist(millisecondsSinceLastLoad);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio264775/radio_playlist_1043743_889414_264775";
				Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio264775_track_files,
						R.array.Radio264775_track_titles, R.array.Radio264775_track_descriptions,
						R.array.Radio264775_track_types);
				withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withTracks.shuffleMode = getPlaybackMode();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.ownerClassName = getClass().getName();
				playlist = withTracks.build();
				updateAdapter();
			}
		}
		else
		{
			// On a fresh launch the flags are recomputed, since no bundle supplies them; after
			// recreation they already came from the bundle.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264775_track_types,
						R.array.Radio264775_track_files);
			// Shows the progress action when an expansion is already running.
			boolean isExpanding = Radio264775_PlaylistManager.isExpanding(this);
			if (isExpanding)
				updateRefreshMenu();
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Records the display rotation in rotationValue.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotationValue = display.getRotation();

		// -1 makes applyThemeColor take the text colour from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getPlayerMode(this);

		// Binding here and unbinding in onStop limits the service reference to the started
		// lifetime; the bind intent carries the START action and player type 3.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev889414.app1043743.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Listens for service state, position, now-playing text, track change and error
		// broadcasts.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev889414.app1043743.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev889414.app1043743.Radio264775.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev889414.app1043743.Radio264775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev889414.app1043743.Radio264775.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev889414.app1043743.Radio264775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev889414.app1043743.Radio264775.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Refreshes the controls now, in case the service was still bound from earlier.
		syncPlayerUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and playback state are saved on every pause so that updateAdapter can
		// restore the position.
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable playlists are written back, unless the manager is already busy saving or
		// expanding.
		if (playlistExpandable && !Radio264775_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (prepareTask != null)
		{
			prepareTask.cancel(true);
			prepareTask = null;
		}

		// Unbinds whenever a bind was issued, even one that has not connected yet, and resets both
		// flags.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The progress runnable may be posted on either view, so it is removed from both.
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressRunnable);
		if (seekBar != null)
			seekBar.removeCallbacks(progressRunnable);
		// Dropping the cached views forces fresh lookups after the activity returns.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	protected void onRestart()
	{
		// On return from the background, picks up work the manager finished meanwhile: a completed
		// expansion starts refreshPlaylist, and a saved playlist is reloaded with a one-day max
		// age. Other statuses do nothing.
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Radio264775_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running info fetch and drops the pending item and service reference before
		// the activity goes away.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// pendingItem is written only while a fetch is pending; onCreate reads its presence as a
		// fetch that was in progress.
		if (pendingItem != null)
			outState.putParcelable(GETTING_TRACK_INFO_EXTRA, pendingItem);
		outState.putString(LAST_BAD_HTML_EXTRA, lastBadHtml);
		outState.putBoolean(SHOWING_EXTRA, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is omitted and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_EXTRA, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_EXTRA, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_EXTRA, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_EXTRA, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_EXTRA, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_EXTRA, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_EXTRA, trackInfoDescription);

		outState.putBoolean(PROGRESS_RUNNING_EXTRA, progressRunning);
		outState.putBoolean(NEED_REFRESH_ACTION_EXTRA, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_EXTRA, playlistExpandable);
		outState.putString(STATUS_TEXT_EXTRA, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause sets it
		// back to false.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	//endregion

	//region MivorioActivity overrides

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio264775_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		int resourceId = R.layout.audio_main;
		setContentView(resourceId);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout ad = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, ad);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static ActivityState whether the "material" parent is reachable.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means the swatch has no background colour. The text colour is passed on
		// unconditionally, and -1 there again falls back to the theme.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(textColor);
	}

	//endregion

	//region Event handlers

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry's group id names the action and its item id carries the row position, which
		// onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
		// share.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// A ringtone can only be set on a device with telephony.
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// The view is kept in trackInfoView so that onPrepareDialog can refill it each
				// time and onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info,
								null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case ACQUIRING_TRACK_INFO_DIALOG:
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next showDialog builds and prepares a new one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(ACQUIRING_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the system write-settings screen: if permission is now granted, the pending
		// sound request re-enters checkPermissionThenSet, which then checks storage permission;
		// otherwise it is dropped.
		switch (requestCode)
		{
			case WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
						checkPermissionThenSet(pendingPermissionType, pendingPermissionTrack);
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the sound types used by checkPermissionThenSet. The pending fields are
		// cleared after every result, including unrelated request codes.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener resultHandler,
								   DialogInterface.OnCancelListener cancelHandler)
	{
		// One handler serves both OK and Cancel; callers tell them apart by the which argument,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, resultHandler).
				setNegativeButton(android.R.string.cancel, resultHandler).
				setOnCancelListener(cancelHandler).
				create().
				show();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// Fills the dialog only while it is meant to show. Artist, album, year, stream
				// info and description each have a heading, a divider and a text view, and all
				// three hide when the string is null or empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String titleText = trackInfoTitle;
						// An empty title is replaced with the track_has_no_title text instead of
						// being hidden.
						if (titleText == null || titleText.length() == 0)
							titleText = getString(R.string.track_has_no_title);
						textView.setText(titleText);
					}

					View heading_view = trackInfoView.findViewById(R.id.artist_heading);
					View line_view = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading_view != null)
							heading_view.setVisibility(View.VISIBLE);
						if (line_view != null)
							line_view.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading_view != null)
							heading_view.setVisibility(View.GONE);
						if (line_view != null)
							line_view.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading_view = trackInfoView.findViewById(R.id.album_heading);
					line_view = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading_view != null)
							heading_view.setVisibility(View.VISIBLE);
						if (line_view != null)
							line_view.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading_view != null)
							heading_view.setVisibility(View.GONE);
						if (line_view != null)
							line_view.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading_view = trackInfoView.findViewById(R.id.year_heading);
					line_view = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading_view != null)
							heading_view.setVisibility(View.VISIBLE);
						if (line_view != null)
							line_view.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading_view != null)
							heading_view.setVisibility(View.GONE);
						if (line_view != null)
							line_view.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading_view = trackInfoView.findViewById(R.id.shoutcast_heading);
					line_view = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading_view != null)
							heading_view.setVisibility(View.VISIBLE);
						if (line_view != null)
							line_view.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading_view != null)
							heading_view.setVisibility(View.GONE);
						if (line_view != null)
							line_view.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading_view = trackInfoView.findViewById(R.id.description_heading);
					line_view = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading_view != null)
							heading_view.setVisibility(View.VISIBLE);
						if (line_view != null)
							line_view.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the text has been laid out;
							// the saved offset is reapplied only when a description exists.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (heading_view != null)
							heading_view.setVisibility(View.GONE);
						if (line_view != null)
							line_view.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;

			case ACQUIRING_TRACK_INFO_DIALOG:
			{
				// Runs each time the progress dialog is shown: starts a fetch for pendingItem, or
				// removes the dialog when nothing is pending.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// Live streams fetch stream statistics with a MediaRequest, unless this URI
					// last returned nothing; in that case the dialog opens at once with an empty
					// StreamInfo.
					if (item.source.isLive())
					{
						if (hasNewHtml(item.uri))
						{
							pendingItem = item;
							MediaRequest mediaRequest = new MediaRequest(new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(StreamInfo info)
								{
									// A null or empty result records the URI so the next request
									// for it skips the fetch.
									if (info == null || info == StreamInfo.empty())
										lastBadHtml = item.uri;
									showTrackInfo(item, info);
								}
							});
							currentTask = mediaRequest;
							mediaRequest.execute(new String[] { item.uri });
						}
						else
							showTrackInfo(item, StreamInfo.empty());
					}
					else
					{
						// Stored tracks read title, album, artist and year, from the bundled asset
						// or from the remote URI.
						pendingItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(final String title, final String album,
														  final String artist, final String year)
							{
								currentTask = null;
								pendingItem = null;
								// handler was created on the main thread as a field, so the posted
								// dialog work runs there.
								if (handler != null)
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(ACQUIRING_TRACK_INFO_DIALOG);
											// An empty fetched title falls back to the playlist
											// item's title.
											trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											// Stored tracks have no stream statistics; the empty
											// string hides that section.
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG);
										}
									});
							}
						};
						if (item.isAsset())
						{
							AssetInfoTask audioInfoTask = new AssetInfoTask(callback);
							currentTask = audioInfoTask;
							try
							{
								String itemUrl = item.uri;
								String folder = playlist.folder;
								String assetUrl = itemUrl;
								// The asset path gets the playlist folder as a prefix when the
								// folder is non-empty; folder "radio" and uri "a.mp3" give
								// "radio/a.mp3".
								if (folder != null && !"".equals(folder))
									assetUrl = folder + "/" + itemUrl;
								audioInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetUrl) });
							}
							catch (IOException ex)
							{
								// When the asset cannot be opened, the dialog still appears,
								// showing only the item's title and description.
								ex.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (handler != null)
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(item, null);
										}
									});
							}
						}
						else
						{
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
							currentTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] { item.uri });
						}
					}
				}
				else if (handler != null)
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(ACQUIRING_TRACK_INFO_DIALOG);
						}
					});
				break;
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play hands this playlist to the service and starts at its current index, or 0 when
			// there is no playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// Prev and next go through the service only when it plays this list; otherwise the
				// cursor moves in the local playlist and the rows are redrawn.
				boolean isPlaying = isPlayingCurrent();
				if (isPlaying)
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				boolean isPlaying = isPlayingCurrent();
				if (isPlaying)
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AddMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored or derived mode, then
				// shows a toast naming the new state.
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a playlist the
				// cycle starts from OFF and moves to ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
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

		// With a refresh action, remember the item and start any progress that updateRefreshMenu
		// deferred because the menu did not exist yet.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning)
				updateRefreshMenu();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	private void requestWriteSettingsPermission(int permissionType, int trackIndex)
	{
		// Explains the request, then opens the system write-settings screen for this package; the
		// result returns to onActivityResult under WRITE_SETTINGS_PERMISSION.
		pendingPermissionType = permissionType;
		pendingPermissionTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev889414.app1043743"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position stored by onCreateItemContextMenu; -1 is handed to the
		// superclass.
		int position = item.getItemId();
		if (position != -1)
		{
			int menuId = item.getGroupId();

			if (menuId == 6)
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						selectedItem.source.isLive();
						pendingItem = selectedItem;
						showDialog(ACQUIRING_TRACK_INFO_DIALOG);
					}
				}
			}
			else
			{
				// For sound types WRITE_SETTINGS comes first; when it is missing, the user is sent
				// to the settings screen before any storage permission check.
				switch (menuId)
				{
					case 1:
						if (ringtoneAllowed)
						{
							if (canWriteSettings())
								checkPermissionThenSet(1, position);
							else
								requestWriteSettingsPermission(1, position);
						}
						break;

					case 2:
						if (notificationAllowed)
						{
							if (canWriteSettings())
								checkPermissionThenSet(2, position);
							else
								requestWriteSettingsPermission(2, position);
						}
						break;

					case 3:
						if (alarmAllowed)
						{
							if (canWriteSettings())
								checkPermissionThenSet(3, position);
							else
								requestWriteSettingsPermission(3, position);
						}
						break;

					case 4:
						if (shareAllowed)
						{
							Intent sendIntent = null;
							if (playlist != null)
							{
								AudioItem shareItem = playlist.getItem(position);
								if (shareItem != null)
								{
									// A zero-length label falls back to "listening to" with the
									// app name.
									String track_text = buildTrackLabel(shareItem);
									if (track_text.length() == 0)
									{
										String at;
										at = getString(R.string.listening_to, AppNameResolver.resolve(this, appNameId));
										track_text = at;
									}
									sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_TEXT, track_text);
								}
								else
									Toast.makeText(this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(this, R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
							if (sendIntent != null)
							{
								startActivity(sendIntent);
							}
						}
						break;

					// Download then play: builds a PendingIntent that plays this position on the
					// service, carrying the playlist id, the manager action prefix, the title and
					// a second PendingIntent that reloads the playlist file. It goes to the cache
					// service as the autoplay intent.
					case 11:
						if (playlist != null)
						{
							final AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive())
							{
								// Fresh request codes from IdGenerator keep each PendingIntent
								// distinct, so a later request does not replace an earlier one
								// with the same intent.
								final int queueIndex = IdGenerator.next();
								final Playlist savedPlaylist = playlist;
								String title = selectedItem.title;
								Intent playIntent = new Intent("com.mivorio.dev889414.app1043743.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 3);
								if (savedPlaylist != null)
								{
									playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_ID", savedPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_MANAGER_PREFIX",
										Radio264775_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
									playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.TITLE", title);

								Intent loadIntent = Radio264775_PlaylistManager.createLoadIntent(this,
										"Radio264775_playlist.json");
								playIntent.putExtra("com.mivorio.dev889414.app1043743.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

								final PendingIntent playIntentExtra =
										PendingIntent.getService(this, queueIndex, playIntent, 0);
								if (playIntentExtra != null)
								{
									// Without a bound cache service, the same request travels as a
									// DOWNLOAD intent with AUTOPLAY true.
									if (audioCacheService != null)
										audioCacheService.startDownload(selectedItem.uri, false, true,
												playIntentExtra);
									else
									{
										Intent cacheIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										cacheIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", selectedItem.uri);
										cacheIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY_INTENT",
												playIntentExtra);
										startService(cacheIntent);
									}
									buildEventName();
									getActivityTitleForAnalytics();
								}
								else
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
							}
						}
						break;

					// Download only. Like 11, it skips live streams and items that are not
					// downloadable.
					case 12:
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive())
							{
								if (audioCacheService != null)
									audioCacheService.download(selectedItem.uri);
								else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.mivorio.dev889414.app1043743.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
						break;

					case 13:
						if (playlist != null && audioCacheService != null)
						{
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null)
								audioCacheService.cancelDownload(selectedItem.uri);
						}
						break;

					case 14:
					case 15:
						playTrack(position);
						buildEventName();
						getActivityTitleForAnalytics();
						break;

					// Pause and stop (16, 17) act only when the service plays this list and the
					// row is its current track.
					case 16:
						if (audioService != null && playlist != null &&
								playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;

					case 17:
						if (audioService != null && playlist != null &&
								playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;

					// Resets stored progress to 0. For the service's current track its playback
					// position is reset as well; for other rows only the cache record changes,
					// which needs a bound cache service.
					case 18:
						if (audioService != null && playlist != null)
						{
							boolean shouldRefresh = false;
							if (playlist.isSameAs(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(position))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.resetPosition();
								if (audioCacheService != null)
									audioCacheService.updateProgress(playlist.getUri(position), 0);
								shouldRefresh = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.updateProgress(playlist.getUri(position), 0);
								shouldRefresh = true;
							}
							if (shouldRefresh)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
						break;

					case 19:
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null)
							{
								if (audioCacheService != null)
									audioCacheService.deleteCache(selectedItem.uri);
								else
								{
									Intent deleteIntent = new Intent("com.mivorio.dev889414.app1043743.AudioCache.action.DELETE",
											null, getApplicationContext(),
											AudioCacheService.class);
									deleteIntent.putExtra("com.mivorio.dev889414.app1043743.extra.FROM_URI", selectedItem.uri);
									startService(deleteIntent);
								}
							}
						}
						break;

					default:
						return super.onContextItemSelected(item);
				}
			}
		}
		else
			return super.onContextItemSelected(item);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handled records whether this activity acted; unhandled ids go to the superclass. The
		// shuffle items change the mode but leave handled false, so the superclass also receives
		// them.
		boolean handled = false;
		int itemId = item.getItemId();
		String title;

		switch (itemId)
		{
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				handled = true;
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;

			case R.id.refresh:
				handled = true;
				// The list position is saved before refreshing so updateAdapter can restore it
				// when the expanded list arrives.
				savePlaybackState();
				refreshPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			case R.id.share:
				handled = true;
				String track_text = "";
				// Prefers the service's now-playing text, appending the stream URI for remote
				// items; for example title "Song" with remote uri U gives the listening_to text
				// for "Song", a space, then U. Otherwise the shown playlist's current item is
				// labelled.
				if (audioService != null && audioService.hasTrack())
				{
					title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						track_text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						String link = currentItem.uri;
						if (track_text.length() > 0)
							track_text += " ";
						track_text += link;
					}
				}
				else if (playlist != null)
				{
					int track = playlist.getCurrentIndex();
					if (track != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						track_text = buildTrackLabel(currentItem);
					}
				}
				if (track_text.length() == 0)
				{
					String at;
					at = getString(R.string.listening_to, AppNameResolver.resolve(this, appNameId));
					track_text = at;
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, track_text);
				startActivity(sendIntent);
				break;
		}
		if (!handled)
			if (super.onOptionsItemSelected(item))
				return true;
		return handled;
	}

	//endregion

	//region More Helper methods

	private void showTrackInfo(AudioItem item, StreamInfo info)
	{
		// Clears the fetch state at once, then builds the dialog text on the main thread.
		currentTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(ACQUIRING_TRACK_INFO_DIALOG);
					String title;
					String online_stream_info;
					// The stream title goes below the item title after a blank line. The
					// statistics list online or offline status (non-zero status is online),
					// current and unique listeners, peak, maximum and bitrate, one per line.
					if (info != null && info != StreamInfo.empty())
					{
						String line_separator =
								System.getProperty("line.separator");
						if (info.getTitle().length() > 0)
							title = item.title + line_separator + line_separator +
									info.getTitle();
						else
							title = item.title;
						String metadata_status = getString(info.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						online_stream_info =
								metadata_status + line_separator +
										getString(R.string.metadata_current_listeners,
												info.currentListeners,
												info.uniqueListeners) + line_separator +
										getString(R.string.metadata_peak_listeners,
												info.peakListeners) + line_separator +
										getString(R.string.metadata_max_listeners,
												info.maxListeners) + line_separator +
										getString(R.string.metadata_bitrate,
												info.bitrate);
					}
					else
					{
						title = item.title;
						online_stream_info = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = online_stream_info;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private boolean hasNewHtml(String playlistItemUrl)
	{
		// False for a null URI and for the URI last recorded as returning no info.
		boolean hasNewHtml = playlistItemUrl != null &&
				!playlistItemUrl.equals(lastBadHtml);
		return hasNewHtml;
	}

	private String buildTrackLabel(AudioItem item)
	{
		// Untitled items use their URI, or empty text. Titled items append the non-empty album,
		// artist and year, in that order, in parentheses, then the URI for remote items. Example:
		// title "T", artist "A", year "1999", no album gives "T (A, 1999)". The result is wrapped
		// in the listening_to string in every case.
		String title = "";
		if (item != null)
		{
			title = item.title;
			if (title == null || title.length() == 0)
			{
				title = item.uri;
				if (title != null && title.length() > 0)
					title = item.uri;
				else
					title = "";
			}
			else
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	//endregion

	//region Helper classes

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose playlist and services the task reads.
		 */
		Radio264775 activity;

		/**
		 * Walks the playlist items and reconciles each cache entry with the files on disk and with
		 * what the service is doing, returning whether anything changed. isCancelled is checked
		 * before each item, so onStop's cancel stops it between items.
		 */
		@Override
		protected final Object doInBackground(Object[] parms)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changesMade = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean cacheAvailable = NetworkUtils.isCacheAllowed();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service runs another list, AudioItem.empty() stands in for the
					// current item so that isSameAs matches no row.
					AudioItem executingItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					int index = 0;
					while (index < count && !isCancelled())
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String contentUri = item.uri;
							boolean isExecuting = item.isSameAs(executingItem);
							if (activity.audioCacheService.hasCacheEntry(contentUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(contentUri);
								// A pinned entry is unpinned if caching is not allowed or its file
								// is missing. A downloaded, unpinned entry is pinned when its file
								// exists and otherwise reset to NONE.
								if (cacheItem.pinned)
								{
									if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setPinned(contentUri, false);
										changesMade = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setPinned(contentUri, true);
									else
										activity.audioCacheService.updateStatus(contentUri, CacheItem.CacheState.NONE);
									changesMade = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading when downloads are allowed;
								// PLAYING or STREAMING entries the service is not actually playing
								// become STOPPED.
								if (downloadAllowed &&
										state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() &&
											!item.source.isLive())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!isPlaylist || !isExecuting))
								{
									activity.audioCacheService.updateStatus(contentUri, CacheItem.CacheState.STOPPED);
									changesMade = true;
								}
							}
							// The service's current item is marked STREAMING or PLAYING while it
							// plays, or PAUSED while paused.
							if (isPlaylist && isExecuting)
							{
								if (activity.audioService.isPlaying())
								{
									CacheItem.CacheState state = activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING;
									activity.audioCacheService.updateStatus(contentUri, state);
									changesMade = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.updateStatus(contentUri, CacheItem.CacheState.PAUSED);
									changesMade = true;
								}
							}
						}
						index++;
					}
				}
				else
				{
					// Without a service only the pin and file reconciliation runs.
					int count = activity.playlist.size();
					int index = 0;
					while (index < count && !isCancelled())
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String contentUri = item.uri;
							if (activity.audioCacheService.hasCacheEntry(contentUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(contentUri);
								if (cacheItem.pinned)
								{
									if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setPinned(contentUri, false);
										changesMade = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setPinned(contentUri, true);
									else
										activity.audioCacheService.updateStatus(contentUri, CacheItem.CacheState.NONE);
									changesMade = true;
								}
							}
						}
						index++;
					}
				}
			}
			return new Boolean(changesMade);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraws only after a run that finished and changed something.
			if (!isCancelled() && (Boolean) result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	//region Media Broadcast Receivers

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's list.
			if (!isPlayingCurrent())
				return;
			if ("com.mivorio.dev889414.app1043743.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.STATE");
				intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws for a null name or one that is not a PlaybackState constant.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					// Preparing resets the timer to 0:00 and already shows the pause button.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared unless it shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						syncPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// While paused, the time label blinks.
						startBlinking();
						break;

					default:
						break;
				}
				// The rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev889414.app1043743.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int currentPosition = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					int currentPosition = intent.getIntExtra("com.mivorio.dev889414.app1043743.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(currentPosition));
				}
			}
			else if ("com.mivorio.dev889414.app1043743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no_track text. While the service is stopped and a real
				// title was shown, incoming text is blanked so the stopped title stays cleared.
				String nowPlaying = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlaying = "";
				setTrackTitle(nowPlaying);
			}
			else if (!"com.mivorio.dev889414.app1043743.broadcast.TRACK_CHANGED".equals(action) &&
					"com.mivorio.dev889414.app1043743.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev889414.app1043743.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev889414.app1043743.Radio264775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean reloaded = false;
				// Computed before the playlist is replaced: true when the service has no playlist
				// or plays the list being replaced, so it should switch to the new object.
				reloaded = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist newPlaylist = Radio264775_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// Repeat is reset to OFF and shuffle is taken from getPlaybackMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					updateAdapter();
					// A freshly loaded playlist is saved back to its file at once.
					savePlaylist();
					if (reloaded)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlayerUi();
					if (audioService != null && isPlayingCurrent() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev889414.app1043743.Radio264775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so the resources are expanded instead.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev889414.app1043743.Radio264775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean reloaded = false;
				reloaded = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist newPlaylist = Radio264775_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					updateAdapter();
					if (reloaded)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stops the refresh progress whether or not a new playlist was available.
				hideRefreshMenu();
			}
			else if (!"com.mivorio.dev889414.app1043743.Radio264775.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					"com.mivorio.dev889414.app1043743.Radio264775.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status_name = intent.getStringExtra("com.mivorio.dev889414.app1043743.PlaylistManager.extra.STATUS");
				if (status_name != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(status_name);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshMenu();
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
			if ("com.mivorio.dev889414.app1043743.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev889414.app1043743.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	//endregion

	//region Service Connection

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// ServiceBinder holds the service through serviceRef, which is resolved here.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			syncPlayerUi();
			if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();
			if (playlist != null && audioService != null)
			{
				Playlist executingList = audioService.getPlaylist();
				// An idle or empty service adopts this playlist without starting playback. If it
				// already plays the same list, the activity switches to the service's object so
				// both share one current index and state.
				if (executingList == null || executingList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSameAs(executingList))
					{
						playlist = executingList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(executingList);
					}
				}
				// Auto-play runs here when the bind finishes after the playlist was ready;
				// updateAdapter covers the opposite order.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Selects the shared cache file and merges this activity's own cache file into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio264775_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheCallback = null;
		}
	};

	//endregion

	//region Runnables and timers

	private final Handler handler = new Handler();

	/**
	 * Refreshes position and time about once a second while the service plays, rescheduling on the
	 * seek bar when there is one and otherwise on the time label. It stops rescheduling once
	 * playback stops; a position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					seekBar.setProgress(currentPosition);
					setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
						setTimeText(TimeFormatter.format(currentPosition));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Each run flips the time label between visible and invisible; timeBlinkState holds the
	 * visibility to apply next.
	 */
	private BlinkController blinkHelper = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
				timeBlinkState = !timeBlinkState;
			}
		}
	});

	private boolean timeBlinkState = false;

	//endregion

	//region Constants and state

	private static MivorioActivity.ActivityState themeChecker = new MivorioActivity.ActivityState();

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; both sides must use the same names.
	 */
	private static final String SHOWING_EXTRA = "ShowingTrackInfo";

	private static final String GETTING_TRACK_INFO_EXTRA = "GettingTrackInfo";

	private static final String LAST_BAD_HTML_EXTRA = "LastBad7Html";

	private static final String TRACK_INFO_TITLE_EXTRA = "TrackInfoTitle";

	private static final String TRACK_INFO_ALBUM_EXTRA = "TrackInfoAlbum";

	private static final String TRACK_INFO_ARTIST_EXTRA = "TrackInfoArtist";

	private static final String TRACK_INFO_YEAR_EXTRA = "TrackInfoYear";

	private static final String TRACK_INFO_SHOUTCAST_EXTRA = "TrackInfoShoutcast";

	private static final String TRACK_INFO_DESCRIPTION_EXTRA = "TrackInfoDescription";

	private static final String TRACK_INFO_SCROLL_Y_EXTRA = "TrackInfoScrollY";

	/**
	 * Request code for the system write-settings screen, distinct from the sound codes 1 to 3.
	 */
	protected static final int WRITE_SETTINGS_PERMISSION = 50;

	private static final String STATUS_TEXT_EXTRA = "StatusText";

	private static final String PROGRESS_RUNNING_EXTRA = "StartProgressWhenActionReady";

	private static final String NEED_REFRESH_ACTION_EXTRA = "NeedRefreshAction";

	private static final String PLAYLIST_IS_EXPANDABLE_EXTRA = "PlaylistIsExpandable";

	/**
	 * Dialog ids for showDialog and onCreateDialog; removeDialog on an id forces the dialog to be
	 * built again.
	 */
	private static final int TRACK_INFO_DIALOG = 2;

	private static final int ACQUIRING_TRACK_INFO_DIALOG = 3;

	private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

	private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotationValue = -1;

	/**
	 * Track requested by the launching intent; -1 means none, and it returns to -1 once
	 * updateAdapter or onServiceConnected consumes it.
	 */
	private int autoPlayTrack = -1;

	//endregion
}
