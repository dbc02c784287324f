package com.dalvito.daddyyankeenewsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that each PendingIntent made with one stays distinct.
 */
final class IdGenerator
{
	private static final AtomicInteger nextId = new AtomicInteger(1);

	private IdGenerator()
	{
	}

	static int next()
	{
		// Starts at 1 and is atomic, so two threads never get the same code before the int wraps.
		return nextId.getAndIncrement();
	}
}
