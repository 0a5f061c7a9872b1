package com.mivorio.dev889414.app1043743;

/**
 * A station's status as its server reports it on its status page.
 */
public class StreamInfo
{
	private static final StreamInfo EMPTY = new StreamInfo();

	public int currentListeners;
	/**
	 * 0 while the station is off the air.
	 */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	/**
	 * In kbit/s.
	 */
	public int bitrate;
	protected String title = "";

	static StreamInfo empty()
	{
		return EMPTY;
	}

	/**
	 * Reads a SHOUTcast v1 status page (7.html): one line, "current listeners, status, peak
	 * listeners, max listeners, unique listeners, bitrate, song title", inside HTML tags. Returns
	 * null when the page is not in that form.
	 */
	static StreamInfo parse(String page)
	{
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if ( fields.length < 7 )
		{
			return null;
		}
		try
		{
			StreamInfo info = new StreamInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.title = fields[6].trim();
			return info;
		}
		catch ( NumberFormatException e )
		{
			return null;
		}
	}

	/**
	 * The song on the air, or "".
	 */
	public String getTitle()
	{
		return title;
	}
}
