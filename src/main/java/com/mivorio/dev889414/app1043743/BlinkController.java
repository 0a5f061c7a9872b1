package com.mivorio.dev889414.app1043743;

import android.os.Handler;

/**
 * Runs a toggle twice a second on the main thread, from start() until stop().
 */
public class BlinkController
{
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler();
	private final Runnable tick;

	public BlinkController(final Runnable toggle)
	{
		tick = new Runnable()
		{
			@Override
			public void run()
			{
				toggle.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	public void start()
	{
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
