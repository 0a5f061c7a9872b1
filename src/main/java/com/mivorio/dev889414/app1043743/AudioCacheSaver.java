package com.mivorio.dev889414.app1043743;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache index registered with AudioCacheService under a file name to that file, in
 * the background; reports SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev889414.app1043743.AudioCacheSaver.broadcast.";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		showWork(this);
	}

	/**
	 * A cache service started as a foreground service shows the cache's notification while it
	 * works.
	 */
	static void showWork(Service service)
	{
		service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(service, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		if ( map != null )
		{
			try
			{
				map.write(this, fileName);
				result = "SAVED";
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result)
			.addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName));
	}
}
