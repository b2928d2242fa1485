package com.mivorio.dev710560.app928037;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second, from start() until stop(). */
public class BlinkTimer
{
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(final Runnable task)
	{
		tick = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				// The task is reposted after it runs, so a slow task delays the next tick instead
				// of stacking ticks.
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	/** Starts the ticks; a timer already running starts over. */
	public void start()
	{
		// Removing first keeps a single chain of ticks. The first tick comes half a second after
		// start, not at once.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
