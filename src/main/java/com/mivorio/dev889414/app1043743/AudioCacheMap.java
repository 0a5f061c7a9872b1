package com.mivorio.dev889414.app1043743;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: one CacheItem for each item URL, saved as a file in the app's files folder.
 * The audio files themselves lie in one directory on external storage.
 */
public class AudioCacheMap
{
	/**
	 * Told when the map deletes a file of its own.
	 */
	public interface CacheDeleteCallback
	{
		void onDeleted(String key, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public AudioCacheController.StatusListener statusListener;
	public CacheDeleteCallback deleteCallback;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(CacheDeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
	}

	private CacheItem entry(String key)
	{
		CacheItem item = items.get(key);
		if ( item == null )
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public boolean hasEntry(String key)
	{
		return key != null && items.containsKey(key);
	}

	public CacheItem getItem(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String key)
	{
		return getItem(key).state;
	}

	public void setState(String key, CacheItem.CacheState state)
	{
		CacheItem item = entry(key);
		if ( item.state != state )
		{
			item.state = state;
			if ( statusListener != null )
			{
				statusListener.onStatusChanged(key, state);
			}
		}
	}

	public void setPinned(String key, boolean pinned)
	{
		entry(key).pinned = pinned;
	}

	public void setProgress(String key, int progress)
	{
		entry(key).progress = progress;
	}

	public void setFilePath(String key, String path)
	{
		entry(key).fileName = new File(path).getName();
	}

	/**
	 * True when the entry has a file name, whether or not the file is still there.
	 */
	public boolean isCached(String key)
	{
		return getItem(key).fileName.length() > 0;
	}

	/**
	 * The path of the entry's file; a key with no entry is taken as a file name in the cache
	 * directory.
	 */
	public String getPath(String key)
	{
		String name = hasEntry(key) ? items.get(key).fileName : key;
		return new File(getDirectory(), name).getPath();
	}

	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev889414.app1043743/cache/audio").getPath();
	}

	/**
	 * Where a download of the URL is saved: its file name, made unique by the URL's hash.
	 */
	public String getTempPath(String key)
	{
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
	}

	/**
	 * Takes the entries of another map that this one lacks. Where both have an entry, this one's
	 * stays, and the other's file, when it is another file, is deleted.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		for ( Map.Entry<String, CacheItem> e : other.items.entrySet() )
		{
			CacheItem mine = items.get(e.getKey());
			if ( mine == null )
			{
				items.put(e.getKey(), e.getValue());
			}
			else if ( e.getValue().fileName.length() > 0 && !e.getValue().fileName.equals(mine.fileName) )
			{
				File file = new File(getDirectory(), e.getValue().fileName);
				boolean deleted = file.delete();
				if ( deleteCallback != null )
				{
					deleteCallback.onDeleted(e.getKey(), file.getPath(), deleted);
				}
			}
		}
	}

	/**
	 * Reads a saved index; a missing file throws FileNotFoundException.
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try ( InputStream in = context.openFileInput(fileName) )
		{
			byte[] buffer = new byte[8192];
			int n;
			while ( (n = in.read(buffer)) > 0 )
			{
				bytes.write(buffer, 0, n);
			}
		}
		try
		{
			AudioCacheMap map = new AudioCacheMap(null);
			JSONArray entries = new JSONObject(bytes.toString("UTF-8")).getJSONArray("entries");
			for ( int i = 0; i < entries.length(); i++ )
			{
				JSONObject e = entries.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.fileName = e.getString("fileName");
				item.state = CacheItem.CacheState.valueOf(e.getString("state"));
				item.pinned = e.getBoolean("pinned");
				item.progress = e.getInt("progress");
				map.items.put(e.getString("key"), item);
			}
			return map;
		}
		catch ( JSONException | IllegalArgumentException e )
		{
			throw new IOException(e);
		}
	}

	void write(Context context, String fileName) throws IOException
	{
		try
		{
			JSONArray entries = new JSONArray();
			for ( Map.Entry<String, CacheItem> e : items.entrySet() )
			{
				CacheItem item = e.getValue();
				entries.put(new JSONObject().put("key", e.getKey()).put("fileName", item.fileName)
					.put("state", item.state.name()).put("pinned", item.pinned).put("progress", item.progress));
			}
			try ( OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE) )
			{
				out.write(new JSONObject().put("entries", entries).toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		catch ( JSONException e )
		{
			throw new IOException(e);
		}
	}
}
