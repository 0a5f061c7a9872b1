package com.mivorio.dev889414.app1043743;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index other than the one in use (SET_DOWNLOADED with
 * the index's AUDIO_CACHE_FILENAME, the item's KEY and the file's PATH) and saves that index;
 * reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev889414.app1043743.AudioCacheUpdater.broadcast.";
	private static final String EXTRA = "com.mivorio.dev889414.app1043743.extra.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.showWork(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if ( map == null )
			{
				try
				{
					map = AudioCacheMap.read(this, fileName);
				}
				catch ( FileNotFoundException e )
				{
					map = new AudioCacheMap(null);
				}
			}
			map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
			map.setPinned(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, fileName);
			result = "SAVED";
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
