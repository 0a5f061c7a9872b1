package com.mivorio.dev889414.app1043743;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The phone's network state, for code that has no Context of its own at hand.
 */
public final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	private static NetworkInfo activeNetwork()
	{
		ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	/**
	 * True while a network is connected, so tracks can be cached.
	 */
	public static boolean isCacheAllowed()
	{
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	/**
	 * True on Wi-Fi, where queued downloads may run.
	 */
	public static boolean isDownloadAllowed()
	{
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
