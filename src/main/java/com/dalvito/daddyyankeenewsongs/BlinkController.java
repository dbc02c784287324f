package com.dalvito.daddyyankeenewsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second between start() and stop(); the screens
 * use it to blink the current time while playback is paused.
 */
final class BlinkController
{
	/**
	 * The first tick comes one interval after start(), not at once.
	 */
	private static final long INTERVAL_MILLISECONDS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			// Posts itself again, so ticks go on until stop() removes the pending one.
			handler.postDelayed(this, INTERVAL_MILLISECONDS);
		}
	};

	BlinkController(Runnable task)
	{
		this.task = task;
	}

	void start()
	{
		// A second start() would post a second tick chain, and the task would run twice as often.
		if (!running)
		{
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLISECONDS);
		}
	}

	void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
