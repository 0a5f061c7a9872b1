package com.mivorio.dev889414.app1043743;

import android.app.PendingIntent;

/**
 * What a station can ask of the audio cache: downloads of playlist items, keyed by their URLs.
 */
public interface AudioCacheController
{
	/**
	 * Told of every change of an entry's state.
	 */
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	boolean download(String url);

	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String fromUri);

	boolean deleteCache(String fromUri);

	CacheItem getCacheItem(String key);

	String getCachePath(String key);

	boolean isInCache(String key);

	boolean hasCacheEntry(String key);

	void setPinned(String key, boolean pinned);

	void updateStatus(String key, CacheItem.CacheState state);

	void updateProgress(String key, int progress);
}
