/*
 * Hands out increasing integers from one process-wide atomic counter, so concurrent callers never
 * receive the same code.
 */
package com.pelverel.theoffspringlagulawas;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntent.getService( ..., 0 ): a new one per call, so an older
 * PendingIntent with stale extras is never returned.
 */
public final class RequestCodes
{
    private static final AtomicInteger counter = new AtomicInteger();

    public static int next()
    {
        // The counter starts at 0, so the first call returns 1.
        return counter.incrementAndGet();
    }
}
