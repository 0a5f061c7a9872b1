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
	 * True while a network is connected.
	 */
	public static boolean isAvailable()
	{
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected()
	{
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
