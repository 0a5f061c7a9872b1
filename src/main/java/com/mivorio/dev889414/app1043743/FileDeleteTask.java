/*
 * Deletes the given paths on a background thread, then tells the listener on the main thread
 * whether every delete succeeded.
 */
package com.mivorio.dev889414.app1043743;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteListener
	{
		void onDeleted(boolean success);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for ( String path : paths )
		{
			// The &= does not stop at a failure, so each path is still tried; with no paths at all
			// the result stays true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		listener.onDeleted(success);
	}
}
