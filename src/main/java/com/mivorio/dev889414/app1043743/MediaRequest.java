package com.mivorio.dev889414.app1043743;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (the SHOUTcast v1 "7.html" beside the stream, at the root of
 * the server for a stream there) and reads the station's status from it.
 */
public class MediaRequest extends TrackInfoTask<String>
{
	public MediaRequest(Listener listener)
	{
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... streamUrls)
	{
		try
		{
			// SHOUTcast answers a browser with the page and a player with the stream.
			HttpURLConnection connection = NetUtil.openConnection(new URL(new URL(streamUrls[0]), "7.html").toString(),
				null, "Mozilla/5.0", 15000, 15000);
			try ( InputStream in = connection.getInputStream() )
			{
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ( (n = in.read(buffer)) > 0 && !isCancelled() )
				{
					page.write(buffer, 0, n);
				}
				String answer = page.toString("UTF-8");
				StreamInfo info = StreamInfo.parse(answer);
				if ( info == null )
				{
					errorMessage = answer;
					errorCode = ERROR_BAD_ANSWER;
				}
				return info;
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch ( IOException e )
		{
			errorMessage = e.toString();
			return null;
		}
	}
}
