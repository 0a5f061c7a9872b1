package com.mivorio.dev889414.app1043743;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's playback settings.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * The stored "player_mode", STREAM when none is stored.
	 */
	public static PlayerMode getPlayerMode(Context context)
	{
		return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_mode", PlayerMode.STREAM.name()));
	}
}
