/*
 * Opens the URL in urls[0] with MediaMetadataRetriever and returns its tags; a failed open returns
 * null, so the listener's onError gets the exception text.
 */
package com.mivorio.dev889414.app1043743;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class RemoteInfoTask extends TrackInfoTask<String>
{
	public RemoteInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(urls[0], new HashMap<String, String>());
		}
		catch ( RuntimeException e )
		{
			// readTags releases the retriever on success, and this path skips readTags.
			release(retriever);
			errorMessage = e.toString();
			return null;
		}
		return readTags(retriever);
	}
}
