package com.mivorio.dev130378.app172387;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so no two PendingIntents of the app match.
 */
public final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes()
	{}

	public static int next()
	{
		return last.incrementAndGet();
	}
}
