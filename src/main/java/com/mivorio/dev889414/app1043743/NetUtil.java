package com.mivorio.dev889414.app1043743;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP downloads with progress.
 */
public final class NetUtil
{
	/**
	 * Told of a download's size and progress; onProgress returns true to abort it.
	 */
	public interface ProgressCallback
	{
		void setTotalBytes(long totalBytes);

		/**
		 * Bytes between two progress reports.
		 */
		int getUpdateThreshold();

		boolean onProgress(long progressBytes);
	}

	private NetUtil()
	{
	}

	/**
	 * Opens a GET request; accept and userAgent are sent when not null.
	 */
	public static HttpURLConnection openConnection(String uri, String accept, String userAgent, int connectTimeout, int readTimeout)
		throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if ( accept != null )
		{
			connection.setRequestProperty("Accept", accept);
		}
		if ( userAgent != null )
		{
			connection.setRequestProperty("User-Agent", userAgent);
		}
		return connection;
	}

	/**
	 * True when the answer's content type (without parameters) is one of the given types.
	 */
	public static boolean hasUnacceptableType(HttpURLConnection connection, Collection<String> unacceptableTypes)
	{
		String type = connection.getContentType();
		if ( type == null )
		{
			return false;
		}
		type = type.split(";")[0].trim();
		for ( String unacceptable : unacceptableTypes )
		{
			if ( unacceptable.equalsIgnoreCase(type) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves the answer to dest; an answer other than 200 throws. An abort from the callback leaves
	 * no file.
	 */
	public static void download(HttpURLConnection connection, File dest, ProgressCallback callback) throws IOException
	{
		try
		{
			if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
			{
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			callback.setTotalBytes(connection.getContentLength());
			File partial = new File(dest.getPath() + ".part");
			long done = 0;
			long reported = 0;
			try ( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial) )
			{
				byte[] buffer = new byte[16384];
				int n;
				while ( (n = in.read(buffer)) > 0 )
				{
					out.write(buffer, 0, n);
					done += n;
					if ( done - reported >= callback.getUpdateThreshold() )
					{
						reported = done;
						if ( callback.onProgress(done) )
						{
							break;
						}
					}
				}
			}
			if ( callback.onProgress(done) )
			{
				// Aborted: nothing is kept, and the caller tells of the abort.
				partial.delete();
				return;
			}
			if ( !partial.renameTo(dest) )
			{
				partial.delete();
				throw new IOException("Unable to write " + dest);
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
