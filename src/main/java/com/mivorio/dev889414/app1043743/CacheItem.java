package com.mivorio.dev889414.app1043743;

/**
 * The cache's record of one playlist item.
 */
public class CacheItem
{
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	private static final CacheItem EMPTY = new CacheItem();

	/**
	 * The downloaded file's name inside the cache directory, or "" before a download.
	 */
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	/**
	 * Kept when the cache is trimmed.
	 */
	public boolean pinned;
	/**
	 * Playback position in milliseconds.
	 */
	public int progress;

	static CacheItem empty()
	{
		return EMPTY;
	}
}
