package com.mivorio.dev889414.app1043743;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with its current position and its repeat and shuffle modes.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * How the entries that stand for a remote playlist file are resolved.
	 */
	public enum ExpandMode { AUTOMATIC }

	/**
	 * Why the list moves on: the user asked (MANUAL), or a track ended (AUTOMATIC).
	 */
	public enum AddMode { MANUAL, AUTOMATIC }

	/**
	 * The track type of a resource entry that names a remote playlist file (M3U) to expand.
	 */
	static final String TYPE_PLAYLIST = "playlist";

	private static final Random random = new Random();

	/**
	 * Also the folder that asset tracks are read from.
	 */
	public String id;
	public String folder;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String album;
	public String category;
	/**
	 * A web page about the playlist.
	 */
	public String link;
	/**
	 * A note on the playlist.
	 */
	public String annotation;
	public String copyright;
	/**
	 * How a folder of tracks is read: in which order, into sub-folders or not, hidden files or
	 * not.
	 */
	public String sortOrder;
	public boolean recursive;
	public boolean skipHidden;
	/**
	 * The resource arrays that the tracks came from: files, titles, descriptions and types.
	 */
	public int fileRef;
	public int titleRef;
	public int descriptionRef;
	public int typeRef;
	/**
	 * The track arrays that the playlist was made from: files, titles, descriptions and types.
	 */
	public String[] files;
	public String[] titles;
	public String[] descriptions;
	public String[] trackTypes;
	/**
	 * Where playback was in the playlist: the track and the position in it.
	 */
	public int trackIndex;
	public int trackPosition;
	/**
	 * How the playlist's entries were expanded, and the track type that its entries have.
	 */
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public String trackType;
	/**
	 * The station screen that shows this playlist; the playback notification reopens it.
	 */
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	private int currentIndex = -1;

	/**
	 * Called before a station remaps the service's playlist; a playlist needs no set-up of its own.
	 */
	static void init()
	{
	}

	/**
	 * True when any entry of the track arrays is a remote playlist file, which needs expanding.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for ( int i = 0; i < types.length && i < files.length; i++ )
		{
			if ( TYPE_PLAYLIST.equalsIgnoreCase(types[i]) )
			{
				return true;
			}
		}
		return false;
	}

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		if ( isValidIndex(index) )
		{
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for ( int i = 0; i < items.size(); i++ )
		{
			if ( items.get(i).isSameAs(item) )
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri)
	{
		for ( int i = 0; i < items.size(); i++ )
		{
			if ( items.get(i).uri.equals(uri) )
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Two playlists are the same when they have the same id, whatever their tracks.
	 */
	public boolean isSameAs(Object other)
	{
		return other instanceof Playlist && id != null && id.equals(((Playlist) other).id);
	}

	/**
	 * Moves to the next track. A track that ends (AUTOMATIC) is played again under ONE_TRACK, and
	 * the last one ends the list unless ALL_TRACKS is set; the user (MANUAL) always moves on and
	 * wraps round. Returns false when there is no track to move to.
	 */
	public boolean next(AddMode mode)
	{
		if ( items.isEmpty() )
		{
			return false;
		}
		if ( mode == AddMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex) )
		{
			return true;
		}
		if ( shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1 )
		{
			int index;
			do
			{
				index = random.nextInt(items.size());
			}
			while ( index == currentIndex );
			currentIndex = index;
			return true;
		}
		if ( currentIndex + 1 < items.size() )
		{
			currentIndex++;
			return true;
		}
		if ( mode == AddMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS )
		{
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Moves to the previous track; the first wraps round to the last.
	 */
	public void previous()
	{
		if ( !items.isEmpty() )
		{
			currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
		}
	}

	/**
	 * A playlist under construction: from the four track arrays of a station, expanding the
	 * entries that are remote playlist files, or an empty skeleton that carries a station's
	 * settings.
	 */
	public static class PlaylistExpander extends Playlist
	{
		/**
		 * The playlist's id and folder.
		 */
		public String path;

		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(Context owner)
		{
			ownerClassName = owner.getClass().getName();
		}

		public PlaylistExpander(String path, String title)
		{
			this.path = path;
			this.title = title;
		}

		/**
		 * Adds the tracks of the four resource arrays as they are, without expanding any.
		 */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
		{
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(typesResId);
			for ( int i = 0; i < files.length; i++ )
			{
				super.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
			}
			return this;
		}

		/**
		 * Adds the tracks of the four arrays; an entry of type "playlist" is fetched and its
		 * tracks take its place. A fetch that fails makes build() return null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			state = PlaylistLoader.LoaderState.RUNNING;
			for ( int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++ )
			{
				if ( TYPE_PLAYLIST.equalsIgnoreCase(types[i]) )
				{
					try
					{
						readM3u(files[i], descriptions[i]);
					}
					catch ( IOException e )
					{
						e.printStackTrace();
						state = PlaylistLoader.LoaderState.FAILED;
					}
				}
				else
				{
					super.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
				}
			}
			if ( state == PlaylistLoader.LoaderState.RUNNING )
			{
				state = PlaylistLoader.LoaderState.DONE;
			}
			return this;
		}

		/**
		 * An M3U file: "#EXTINF:seconds,title" before each track's URL; -1 seconds is a live
		 * stream.
		 */
		private void readM3u(String url, String description) throws IOException
		{
			HttpURLConnection connection = NetUtil.openConnection(url, null, null, 30000, 60000);
			try
			{
				if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
				{
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				String line;
				String trackTitle = "";
				boolean live = false;
				while ( (line = reader.readLine()) != null && state == PlaylistLoader.LoaderState.RUNNING )
				{
					line = line.trim();
					if ( line.startsWith("#EXTINF:") )
					{
						int comma = line.indexOf(',');
						live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
						trackTitle = comma < 0 ? "" : line.substring(comma + 1).trim();
					}
					else if ( line.length() > 0 && !line.startsWith("#") )
					{
						super.items.add(new AudioItem(line, trackTitle, description, live ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE));
						trackTitle = "";
						live = false;
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		/**
		 * The playlist, or null when an expansion failed.
		 */
		public Playlist build()
		{
			if ( state == PlaylistLoader.LoaderState.FAILED )
			{
				return null;
			}
			id = path;
			folder = path;
			return this;
		}

		public void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files folder, with the time it was saved.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * When the loaded file was saved, in milliseconds since the epoch.
		 */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException; a file that is not a saved playlist leaves
		 * the loader FAILED.
		 */
		public void load(Context context, String fileName) throws IOException
		{
			state = LoaderState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try ( InputStream in = context.openFileInput(fileName) )
			{
				byte[] buffer = new byte[8192];
				int n;
				while ( (n = in.read(buffer)) > 0 && state == LoaderState.RUNNING )
				{
					bytes.write(buffer, 0, n);
				}
			}
			if ( state != LoaderState.RUNNING )
			{
				return;
			}
			try
			{
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist p = new Playlist();
				p.id = json.getString("id");
				p.folder = json.optString("folder", p.id);
				p.title = json.optString("title", null);
				p.description = json.optString("description", null);
				p.author = json.optString("author", null);
				p.imageUrl = json.optString("imageUrl", null);
				p.album = json.optString("album", null);
				p.category = json.optString("category", null);
				p.link = json.optString("link", null);
				p.ownerClassName = json.optString("ownerClassName", null);
				p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				JSONArray tracks = json.getJSONArray("items");
				for ( int i = 0; i < tracks.length(); i++ )
				{
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description"),
						AudioItem.Source.valueOf(t.getString("source")));
					item.artist = t.optString("artist");
					item.album = t.optString("album");
					item.year = t.optString("year");
					item.shoutcast = t.optString("shoutcast");
					p.items.add(item);
				}
				p.currentIndex = json.optInt("currentIndex", -1);
				timestamp = json.getLong("timestamp");
				playlist = p;
				state = LoaderState.DONE;
			}
			catch ( JSONException | IllegalArgumentException e )
			{
				e.printStackTrace();
				state = LoaderState.FAILED;
			}
		}

		public void save(Context context, String fileName) throws IOException
		{
			state = LoaderState.RUNNING;
			try
			{
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("folder", playlist.folder);
				json.putOpt("title", playlist.title);
				json.putOpt("description", playlist.description);
				json.putOpt("author", playlist.author);
				json.putOpt("imageUrl", playlist.imageUrl);
				json.putOpt("album", playlist.album);
				json.putOpt("category", playlist.category);
				json.putOpt("link", playlist.link);
				json.putOpt("ownerClassName", playlist.ownerClassName);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for ( AudioItem item : playlist.items )
				{
					tracks.put(new JSONObject()
						.put("uri", item.uri)
						.put("title", item.title)
						.put("description", item.description)
						.put("artist", item.artist)
						.put("album", item.album)
						.put("year", item.year)
						.put("shoutcast", item.shoutcast)
						.put("source", item.source.name()));
				}
				json.put("items", tracks);
				try ( OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE) )
				{
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = LoaderState.DONE;
			}
			catch ( JSONException e )
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		/**
		 * The playlist that load() read.
		 */
		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}
	}
}
