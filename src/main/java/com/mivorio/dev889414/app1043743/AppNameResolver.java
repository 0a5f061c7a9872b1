package com.mivorio.dev889414.app1043743;

import android.content.Context;

/**
 * The app's name, as its label in the manifest gives it.
 */
public final class AppNameResolver
{
	private AppNameResolver()
	{
	}

	/**
	 * The string resource of the app's label, or 0 when the label is plain text.
	 */
	public static int getAppNameResId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The app's name from its string resource, or from the label when there is none.
	 */
	public static String resolve(Context context, int appNameResId)
	{
		if ( appNameResId > 0 )
		{
			return context.getString(appNameResId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
