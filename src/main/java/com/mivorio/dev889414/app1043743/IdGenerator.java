package com.mivorio.dev889414.app1043743;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other, so no PendingIntent stands in for another.
 */
public final class IdGenerator
{
	private static final AtomicInteger last = new AtomicInteger();

	private IdGenerator()
	{
	}

	public static int next()
	{
		return last.incrementAndGet();
	}
}
