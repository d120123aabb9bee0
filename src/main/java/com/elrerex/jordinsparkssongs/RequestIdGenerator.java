/*
 * Gives each caller a distinct int from one atomic counter that all threads share.
 */
package com.elrerex.jordinsparkssongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. They start from the clock, so codes of an earlier run of
 * the app whose PendingIntents still live are not handed out again.
 */
public final class RequestIdGenerator {
	/**
	 * The clock truncated to an int can be any value, negative included; incrementAndGet wraps
	 * past Integer.MAX_VALUE.
	 */
	private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

	public static int next() {
		return lastId.incrementAndGet();
	}
}
