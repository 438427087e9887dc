/* Stand-in for the APM agent's LongTimeslicedValue (host class): a long metric value aggregated over a timeslice, with its sample count. */
package com.dorratra.introscope.stat.timeslice;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

public class LongTimeslicedValue
{
    private final long fCount;
    private final long fValue;

    /** Keeps the count and value; type, times, snapshot, interval flag, min and max are not used by this stand-in. */
    public LongTimeslicedValue(int type, long start, long end, BlameStackSnapshot snapshot, long count, boolean isInterval,
            long value, long min, long max)
    {
        fCount = count;
        fValue = value;
    }

    public long getCount()
    {
        return fCount;
    }

    public long getValue()
    {
        return fValue;
    }
}
