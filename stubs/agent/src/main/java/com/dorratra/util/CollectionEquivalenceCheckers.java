/* Stand-in for the APM agent's CollectionEquivalenceCheckers (host class): compares collections by content. */
package com.dorratra.util;

import java.util.Set;

public final class CollectionEquivalenceCheckers
{
    private CollectionEquivalenceCheckers() {}

    /** True when both are null or hold the same elements. */
    public static boolean setsAreEquivalent(Set first, Set second)
    {
        return first == null ? second == null : first.equals(second);
    }
}
