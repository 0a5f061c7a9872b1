package com.mivorio.dev889414.app1043743;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from themes.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource that a theme attribute names, or 0 when the theme does not set it.
	 */
	public static int resolveAttribute(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text colour.
	 */
	public static int getTextColor(Context themed)
	{
		return color(themed, android.R.attr.textColorPrimary, 0xff000000);
	}

	/**
	 * The theme's accent colour, or the given colour when it has none.
	 */
	public static int getAccentColor(Context themed, int fallback)
	{
		return color(themed, android.support.v7.appcompat.R.attr.colorAccent, fallback);
	}

	private static int color(Context themed, int attr, int fallback)
	{
		TypedValue value = new TypedValue();
		if ( !themed.getTheme().resolveAttribute(attr, value, true) )
		{
			return fallback;
		}
		if ( value.resourceId != 0 )
		{
			return themed.getResources().getColorStateList(value.resourceId, themed.getTheme()).getDefaultColor();
		}
		return value.data;
	}
}
