/* Stand-in for the APM agent's Assertion (host class): counts failed assertions and never throws. */
package com.dorratra.wilyassert;

import java.util.concurrent.atomic.AtomicInteger;

public final class Assertion
{
    private static final AtomicInteger sFailures = new AtomicInteger();

    private Assertion() {}

    public static void wilyAssert(boolean condition)
    {
        if (!condition)
        {
            sFailures.incrementAndGet();
        }
    }

    /** An assertion that failed with a message: counted like a failed condition. */
    public static void wilyFail(String message)
    {
        sFailures.incrementAndGet();
    }
}
