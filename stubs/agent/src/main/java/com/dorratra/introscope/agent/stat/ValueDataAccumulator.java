/* Stand-in for the APM agent's counter and average data accumulators (host class): a metric's current value, or the mean of the data points it was given, handed to the agent's metric recording on each change. */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.gatherer.IGatherer;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

public class ValueDataAccumulator implements IIntegerFluctuatingCounterDataAccumulator, ILongFluctuatingCounterDataAccumulator,
        ILongAverageDataAccumulator, IGatherer
{
    private final AgentMetric fMetric;
    private final boolean fIsAverage;
    private final MetricRecordingAdministrator fRecording;
    private long fValue;
    private long fCount;
    private long fTotal;

    public ValueDataAccumulator(String metricName, boolean isAverage, MetricRecordingAdministrator recording)
    {
        fMetric = new AgentMetric(metricName);
        fIsAverage = isAverage;
        fRecording = recording;
    }

    public AgentMetric IDataAccumulator_getMetric()
    {
        return fMetric;
    }

    public IGatherer IDataAccumulator_getGatherer()
    {
        return this;
    }

    public void IIntegerCounterDataAccumulator_setValue(int value)
    {
        ILongCounterDataAccumulator_setValue(value);
    }

    public synchronized void ILongCounterDataAccumulator_setValue(long value)
    {
        fValue = value;
        record();
    }

    public synchronized void ILongAggregatingDataAccumulator_recordDataPoint(long value)
    {
        fCount++;
        fTotal += value;
        record();
    }

    public synchronized void IGatherer_reinitialize()
    {
        fCount = 0;
        fTotal = 0;
    }

    public synchronized void IGatherer_acceptAggregateTimeslicedValue(LongTimeslicedValue value)
    {
        fCount += value.getCount();
        fTotal += value.getValue() * value.getCount();
        record();
    }

    /** Records the current value, or for an average the mean of its data points (0 before any). */
    private void record()
    {
        long value = fValue;
        if (fIsAverage)
        {
            value = fCount == 0 ? 0 : fTotal / fCount;
        }
        fRecording.recordMetric(fMetric.getName(), Long.valueOf(value));
    }
}
