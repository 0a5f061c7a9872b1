package com.mivorio.dev889414.app1043743;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: the stations hand it their banner
 * layout, and it shows no ad.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	/**
	 * Would load a banner into the layout; the layout stays empty.
	 */
	public static void loadAd(Activity activity, LinearLayout layout)
	{
	}

	/**
	 * Would reload the banner when a screen comes back.
	 */
	public static void reset()
	{
	}
}
