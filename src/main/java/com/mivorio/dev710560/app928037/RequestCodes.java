package com.mivorio.dev710560.app928037;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each call, so that no two are merged. */
public final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes()
	{
	}

	public static int next()
	{
		// Starts at 1. The counter is atomic, so concurrent callers never get the same code.
		return last.incrementAndGet();
	}
}
