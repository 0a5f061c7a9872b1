/*
 * Runs on the IntentService worker thread, one intent at a time. It takes the track, playlist
 * folder and sound type from the intent, copies the track's bytes into the shared folder for that
 * type, and registers the file in the media store with the matching IS_ flag. It then makes the
 * file's URI the default for that type. From Android Q the media store row is inserted first and
 * the bytes are written through its URI; before Q the file is written first and then registered by
 * its path. Each outcome goes out as a local broadcast with the default category.
 */
package com.mivorio.dev889414.app1043743;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound (RINGTONE_TYPE, one of
 * RingtoneManager's types): copies it to the shared folder for that sound, registered in the media
 * store as such, and sets it as the default. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev889414.app1043743.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String EXTRA_URI = PREFIX + "URI";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Defaults to the ringtone when the intent carries no type; any value other than
		// notification or alarm also lands in the ringtones folder.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try
		{
			// A missing item or a live source is reported as an ERROR broadcast, in the same way
			// as any failure in the copy.
			if ( item == null || item.source.isLive() )
			{
				throw new IOException("Not a track: " + (item != null ? item.uri : null));
			}
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The name comes from the item's URI, with audio/mpeg used to guess an extension when
			// the URI has none.
			String name = URLUtil.guessFileName(item.uri, null, "audio/mpeg");
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
			{
				// The media store makes the file in the sound's shared folder.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// A null URI skips the copy and is then reported by the check after the branches.
				if ( uri != null )
				{
					copy(item, folder, getContentResolver().openOutputStream(uri));
				}
			}
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(item, folder, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// The path in DATA ties the new row to the file just written.
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			if ( uri == null )
			{
				throw new IOException("The media store took no " + name);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(PREFIX + "RINGTONE_SET").putExtra(EXTRA_URI, uri.toString());
		}
		catch ( IOException | RuntimeException e )
		{
			e.printStackTrace();
			result = new Intent(PREFIX + "ERROR").putExtra(EXTRA_ERROR_MESSAGE, e.toString());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Copies the track, from the assets (inside the playlist's folder) or the network, and closes
	 * the stream.
	 */
	private void copy(AudioItem item, String folder, OutputStream target) throws IOException
	{
		// An asset path gets the folder as a prefix unless the folder is null or empty: folder
		// "pl" and uri "a.mp3" open "pl/a.mp3".
		try ( OutputStream out = target;
			InputStream in = item.isAsset()
			? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
			: new URL(item.uri).openStream() )
		{
			byte[] buffer = new byte[16384];
			int n;
			// read returns -1 at the end of the stream, which stops the loop; try-with-resources
			// closes both streams even when a read or write fails.
			while ( (n = in.read(buffer)) > 0 )
			{
				out.write(buffer, 0, n);
			}
		}
	}
}
