package com.mivorio.dev889414.app1043743;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens: it lays out the screen through setContentView(), runs the action
 * bar with the station's title and colours, and takes Up back to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/**
	 * How long after the screen is made the banner is loaded.
	 */
	private static final long AD_LOAD_DELAY_MILLIS = 3000L;

	/**
	 * Tells whether an activity's theme is of a design style.
	 */
	public static class ActivityState
	{
		/**
		 * "material": the theme sets the Material colours (colorPrimary) that the action bar uses.
		 */
		public boolean isReachable(Activity activity, String style)
		{
			TypedValue value = new TypedValue();
			return "material".equals(style)
				&& activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true);
		}
	}

	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	/**
	 * Sets this screen's layout.
	 */
	protected abstract void setContentView();

	/**
	 * Called once the action bar's colour is known: its background colour and -1 for the text
	 * colour, which means the toolbar theme's.
	 */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * True when the screen colours the status bar itself.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * The class names of the screens above this one; Up goes to the first.
	 */
	public abstract String[] getParentClassNamesArray();

	/**
	 * A detail screen goes Up by closing.
	 */
	protected abstract boolean isDetailActivity();

	/**
	 * True when Up is offered.
	 */
	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null )
		{
			if ( isToolbarEnabled() )
			{
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else
			{
				actionBar.hide();
			}
		}
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		TypedValue primary = new TypedValue();
		int color = getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, primary, true) ? primary.data : -1;
		if ( !getHandleCustomWindowColor() && color != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			getWindow().setStatusBarColor(color);
		}
		onToolbarSwatchReady(color, -1);
	}

	@Override
	protected void onDestroy()
	{
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	public void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/**
	 * The banner is loaded a little after the screen, so it does not hold up the first drawing.
	 */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * Ends a screen's menu set-up. The base screen has no items of its own, so addBaseItems adds
	 * nothing.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up goes to the first parent screen, or closes a detail screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if ( item.getItemId() == android.R.id.home )
		{
			if ( !isDetailActivity() )
			{
				String[] parents = getParentClassNamesArray();
				if ( parents != null && parents.length > 0 )
				{
					startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
