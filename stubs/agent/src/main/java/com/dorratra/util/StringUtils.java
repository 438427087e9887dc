/* Stand-in for the APM agent's StringUtils (host class): string helpers. */
package com.dorratra.util;

public final class StringUtils
{
    private StringUtils() {}

    /** Replaces every occurrence of target in source by replacement. */
    public static String replace(String source, String target, String replacement)
    {
        return source == null ? null : source.replace(target, replacement);
    }

    public static boolean isEmpty(String text)
    {
        return text == null || text.length() == 0;
    }
}
