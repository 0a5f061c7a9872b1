package com.mivorio.dev889414.app1043743;

import java.util.Locale;

/**
 * Shows a playback position.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from an hour on: 61000 is "1:01".
	 */
	public static String format(int millis)
	{
		int seconds = Math.max(millis, 0) / 1000;
		if ( seconds >= 3600 )
		{
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
