/*
 * Reads the tags of one audio asset in the background: the descriptor's start offset and length
 * point the retriever at the asset's bytes inside the package, and readTags turns them into the
 * StreamInfo result.
 */
package com.mivorio.dev889414.app1043743;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file among the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
	public AssetInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(AssetFileDescriptor... files)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Only the first descriptor is used, and try-with-resources closes it on success and on
		// failure alike.
		try ( AssetFileDescriptor file = files[0] )
		{
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		}
		catch ( IOException | RuntimeException e )
		{
			release(retriever);
			errorMessage = e.toString();
			return null;
		}
	}
}
