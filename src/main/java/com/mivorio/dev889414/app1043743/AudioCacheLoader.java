package com.mivorio.dev889414.app1043743;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file in the background and registers it with AudioCacheService under its
 * name; reports LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev889414.app1043743.AudioCacheLoader.broadcast.";
	static final String EXTRA_FILENAME = "com.mivorio.dev889414.app1043743.extra.FILENAME";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try
		{
			AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
			result = "LOADED";
		}
		catch ( FileNotFoundException e )
		{
			result = "FILE_NOT_FOUND";
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
