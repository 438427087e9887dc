/* Stand-in for the APM agent's IGatherer (host interface): aggregates the timesliced values of one metric. */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

public interface IGatherer
{
    void IGatherer_reinitialize();

    void IGatherer_acceptAggregateTimeslicedValue(LongTimeslicedValue value) throws IncompatibleTypesException;
}
