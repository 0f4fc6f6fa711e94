/*
 * Calls tick every 500 ms: start posts the loop once, each run calls tick and reposts itself while
 * running holds, and stop clears the flag and drops the pending post.
 */
package com.mivorio.dev130378.app172387;

import android.os.Handler;

/**
 * Runs its tick on the creating thread every half second between start and stop.
 */
public class Blinker
{
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler();
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			// Checked so that a run already dequeued when stop was called does nothing and posts
			// no more.
			if (running)
			{
				tick.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public Blinker(Runnable tick)
	{
		this.tick = tick;
	}

	public void start()
	{
		if (!running)
		{
			running = true;
			handler.postDelayed(loop, INTERVAL_MILLIS);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(loop);
	}
}
