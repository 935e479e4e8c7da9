/*
 * Keeps a process-wide count of pending work in a static AtomicInteger. decrement never drops the
 * count below zero, and hasPending is true only while the count is positive.
 */
package com.zennotia.mobile.util;

import java.util.concurrent.atomic.AtomicInteger;

public final class PendingCounter {
	public static final AtomicInteger count = new AtomicInteger(0);

	public static void increment() { count.incrementAndGet(); }
	public static void decrement() { count.updateAndGet(c -> Math.max(0, c - 1)); }
	public static boolean hasPending() { return count.get() > 0; }
}
