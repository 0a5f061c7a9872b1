package com.mivorio.dev889414.app1043743;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and hands it to its listener on the main thread:
 * null when it could not be had.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo>
{
	public interface Listener
	{
		/**
		 * A track's tags, or null when they could not be had; a listener that takes any info gets
		 * them as info.
		 */
		default void onTrackInfo(TrackInfo tags)
		{
			onTrackInfo((StreamInfo) tags);
		}

		/**
		 * The info, or null when it could not be had. A listener of a track's tags may take them
		 * one by one instead.
		 */
		default void onTrackInfo(StreamInfo info)
		{
			TrackInfo tags = info instanceof TrackInfo ? (TrackInfo) info : new TrackInfo();
			onTrackInfo(tags.getTitle(), tags.album, tags.artist, tags.year);
		}

		/**
		 * A track's tags, each "" when the track has none or when they could not be had.
		 */
		default void onTrackInfo(String title, String album, String artist, String year)
		{
		}

		/**
		 * The info could not be had: code -1 when the answer was not in the expected form (the
		 * message is the answer), -3 when it could not be fetched (the message says why). A
		 * listener that tells no reasons takes it as null tags, and so as null info.
		 */
		default void onError(String message, int code)
		{
			onTrackInfo((TrackInfo) null);
		}

		/**
		 * The fetch was cancelled before it ended.
		 */
		default void onLoadCanceled()
		{
		}
	}

	static final int ERROR_BAD_ANSWER = -1;
	static final int ERROR_NOT_FETCHED = -3;

	private final Listener listener;
	/**
	 * Why the info could not be had, for onError, when doInBackground returns null.
	 */
	protected String errorMessage;
	protected int errorCode = ERROR_NOT_FETCHED;

	protected TrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamInfo info)
	{
		if ( info instanceof TrackInfo )
		{
			listener.onTrackInfo((TrackInfo) info);
		}
		else if ( info != null )
		{
			listener.onTrackInfo(info);
		}
		else
		{
			listener.onError(errorMessage, errorCode);
		}
	}

	@Override
	protected void onCancelled()
	{
		listener.onLoadCanceled();
	}

	/**
	 * The tags of the retriever's data source; its title is the song title.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		try
		{
			TrackInfo info = new TrackInfo();
			info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		}
		finally
		{
			release(retriever);
		}
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch ( Exception ignored )
		{
			// nothing more to free
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
