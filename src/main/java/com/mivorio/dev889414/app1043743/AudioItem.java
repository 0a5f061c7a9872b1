package com.mivorio.dev889414.app1043743;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a live stream, an asset file (its uri relative to the playlist folder)
 * or a remote file.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Where the audio comes from; the words are the track types of the resource arrays.
	 */
	public enum Source
	{
		LIVE, ASSET, REMOTE;

		public boolean isLive()
		{
			return this == LIVE;
		}

		/**
		 * The type word of a track array entry, such as "live"; an unknown word is a remote file.
		 */
		static Source fromType(String type)
		{
			for ( Source source : values() )
			{
				if ( source.name().equalsIgnoreCase(type) )
				{
					return source;
				}
			}
			return REMOTE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

	public String title;
	public String uri;
	public String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	/**
	 * Station status text shown beside a live stream's title.
	 */
	public String shoutcast = "";
	public Source source;

	public AudioItem(String uri, String title, String description, Source source)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	static AudioItem empty()
	{
		return EMPTY;
	}

	boolean isAsset()
	{
		return source == Source.ASSET;
	}

	boolean isRemote()
	{
		return source != Source.ASSET;
	}

	/**
	 * Only a finished remote file can be saved to the cache.
	 */
	boolean isDownloadable()
	{
		return source == Source.REMOTE;
	}

	boolean isSameAs(AudioItem other)
	{
		return other != null && uri != null && uri.equals(other.uri) && source == other.source;
	}

	static boolean areSame(AudioItem a, AudioItem b)
	{
		return a == b || a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeStringArray(new String[] { uri, title, description, artist, album, year, shoutcast, source.name() });
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			String[] v = in.createStringArray();
			AudioItem item = new AudioItem(v[0], v[1], v[2], Source.valueOf(v[7]));
			item.artist = v[3];
			item.album = v[4];
			item.year = v[5];
			item.shoutcast = v[6];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
